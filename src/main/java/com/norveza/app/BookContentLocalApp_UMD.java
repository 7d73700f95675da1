package com.norveza.app;

/** A local UMD file as the reader's source. */
public class BookContentLocalApp_UMD extends BookContentApp {
}

package com.norveza.app;

/** A local TXT file as the reader's source. */
public class BookContentLocalApp_TXT extends BookContentApp {
}

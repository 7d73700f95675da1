package com.norveza.app;

/** A book bag (.sqb.zip) as the reader's source. */
public class BookContentBagApp extends BookContentApp {
}

package com.norveza.controller;

import com.norveza.base.ActivityBase;

/** Search results for the extra "keyword" of the extra "type". */
public class SearchInto extends ActivityBase {
}

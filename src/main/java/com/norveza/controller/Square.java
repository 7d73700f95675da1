package com.norveza.controller;

import com.norveza.base.ActivityBase;

/** The in-app browser for the extra "url". */
public class Square extends ActivityBase {
}

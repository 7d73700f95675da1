package com.norveza.controller;

import com.norveza.base.ActivityBase;

/** The engine's main screen. */
public class Main extends ActivityBase {
}

package com.norveza.controller;

import com.norveza.base.ActivityBase;

/** The help and about page. */
public class Help extends ActivityBase {
}

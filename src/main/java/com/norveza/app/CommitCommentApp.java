package com.norveza.app;

/** The reply to a posted comment or chapter report. */
public class CommitCommentApp extends MessageApp {
}

package com.norveza.app;

/** The replies of the message inbox (activation and password reset). */
public class MessageInboxApp extends MessageApp {
}

package com.sysalio.idiomguide;

import java.util.Locale;

/**
 * Turns technical error text (socket, timeout, HTTP and parser messages) into text for the user.
 * Everything else, including the server's own messages, is returned unchanged, so calling it twice
 * gives the same result.
 */
public final class UserMessage {
    private UserMessage() {
    }

    public static String friendly(String message) {
        if (message == null) {
            return "操作未完成，请稍后重试";
        }
        String lower = message.toLowerCase(Locale.US);
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "网络连接超时，请稍后重试";
        }
        if (lower.contains("unable to resolve host") || lower.contains("failed to connect")
                || lower.contains("connection refused") || lower.contains("connection reset")
                || lower.contains("unknownhost") || lower.contains("network is unreachable")
                || lower.contains("econnrefused") || lower.contains("broken pipe")) {
            return "网络连接失败，请检查网络后重试";
        }
        if (lower.contains("jsonexception") || lower.contains("end of input")
                || lower.startsWith("value ") && lower.contains(" of type ")
                || lower.startsWith("java.") || lower.startsWith("javax.")) {
            return "服务器数据异常，请稍后重试";
        }
        return message;
    }
}

/*
 * Typing indicator states, each carrying a lowercase wire string that toString returns instead of
 * the constant name.
 */
package io.avocado.apiclient.models;

public enum AvocadoTypingState {
    NONE("none"),
    TYPING("typing"),
    TYPED("typed");

    @Override
    public String toString() {
        return this.typingState;
    }

    AvocadoTypingState(String typingState) {
        this.typingState = typingState;
    }

    private String typingState;
}

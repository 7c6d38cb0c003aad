package com.fenlerel.msdict.activation;

/**
 * The contracts of a dialog that asks for one line of text (DialogBase).
 */
public class TextInputDialog {

    /** Told how the dialog ended; requestId is the one the dialog was made with. */
    public interface TextInputListener {
        void onCancelled(int requestId);

        void onNeutralClicked(int requestId);

        void onTextEntered(int requestId, String text);
    }

    /** Decides whether the text may be submitted; getText2 is the message for text that may not. */
    public interface TextInputValidator {
        String getText2();

        boolean isValid(int requestId, String text);
    }
}

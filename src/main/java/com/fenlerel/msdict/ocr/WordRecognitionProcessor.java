package com.fenlerel.msdict.ocr;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

import java.util.List;

/**
 * Takes the text blocks the recognizer finds in each frame, shows each word on the overlay and
 * hands it to the listener.
 */
public class WordRecognitionProcessor implements Detector.Processor<TextBlock> {

    public interface WordListener {
        void addWord(String word);
    }

    private final GraphicOverlay<DetectedWord> overlay;
    private final WordListener listener;

    public WordRecognitionProcessor(GraphicOverlay<DetectedWord> overlay, WordListener listener) {
        this.overlay = overlay;
        this.listener = listener;
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        overlay.clear();
        SparseArray<TextBlock> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); ++i) {
            TextBlock block = items.valueAt(i);
            if (block != null) {
                addWords(block);
            }
        }
    }

    /**
     * A block holds lines and a line holds words; the parts without components are the words.
     */
    private void addWords(Text text) {
        List<? extends Text> components = text.getComponents();
        if (components == null || components.isEmpty()) {
            String word = trimPunctuation(text.getValue());
            if (!word.isEmpty()) {
                overlay.add(new DetectedWord(overlay, text));
                listener.addWord(word);
            }
            return;
        }
        for (Text component : components) {
            addWords(component);
        }
    }

    /**
     * Drops the characters before the first and after the last letter or digit.
     */
    private static String trimPunctuation(String text) {
        if (text == null) {
            return "";
        }
        int start = 0;
        int end = text.length();
        while (start < end && !Character.isLetterOrDigit(text.charAt(start))) {
            start++;
        }
        while (end > start && !Character.isLetterOrDigit(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    @Override
    public void release() {
        overlay.clear();
    }
}

package com.lanreren.llm;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A model prompt with explicitly selected, stable translations.
 */
@NullMarked
public final class Prompt {

    /**
     * Either text is set and translations is empty, or text is null and translations holds at
     * least one entry.
     */
    private final @Nullable String text;
    private final Map<Locale, String> translations;


    private Prompt(@Nullable String text, Map<Locale, String> translations) {
        this.text = text;
        this.translations = translations;
    }


    /**
     * Creates a prompt whose text is identical for every language.
     */
    public static Prompt of(String pText) {
        return new Prompt(Objects.requireNonNull(pText), Map.of());
    }


    /**
     * Creates a prompt with an explicit translation for every application language.
     */
    public static Prompt of(Map<Locale, String> pTranslations) {
        if (pTranslations.isEmpty()) {
            throw new IllegalArgumentException("A translated prompt requires at least one language.");
        }
        // The copy is immutable and rejects null keys and values.
        return new Prompt(null, Map.copyOf(pTranslations));
    }


    /**
     * Returns a neutral text.
     */
    public String getText() {
        // Only neutral prompts can be read without a locale.
        if (text == null) {
            throw new IllegalStateException("A translated prompt requires an explicit language.");
        }
        return text;
    }


    /**
     * Returns this prompt for one rendering operation.
     */
    public String getText(Locale pLanguage) {
        Objects.requireNonNull(pLanguage);
        if (text != null) {
            return text;
        }
        // Exact Locale match; no fallback from a regional locale to its language.
        var translation = translations.get(pLanguage);
        if (translation == null) {
            throw new IllegalArgumentException(
                    "No prompt translation for language " + pLanguage.toLanguageTag() + ".");
        }
        return translation;
    }


    // Forces callers to use only the explicit methods for retrieving the text.
    @Override
    public String toString() {
        // Throwing makes string concatenation with a Prompt fail instead of printing an object
        // text.
        throw new UnsupportedOperationException("Use getText() or getText(language) explicitly.");
    }

}

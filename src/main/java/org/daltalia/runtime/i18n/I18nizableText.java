package org.daltalia.runtime.i18n;

/**
 * A text to translate: a key in a catalogue.
 * @param catalogue the catalogue
 * @param key the key in the catalogue
 */
public record I18nizableText(String catalogue, String key)
{
    // Nothing more
}

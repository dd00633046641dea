package org.daltalia.runtime.model;

/**
 * The context in which views are parsed. The general context is <code>null</code>.
 */
public class ViewParserContext
{
    // Base type of the parse contexts
}

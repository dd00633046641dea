package org.daltalia.web.skin;

/**
 * Helper for the configuration of skins
 */
public class SkinConfigurationHelper
{
    /** Avalon Role */
    public static final String ROLE = SkinConfigurationHelper.class.getName();
}

/*
 * Holds a fixed palette picked once at construction from the dark flag. Each field is an opaque
 * ARGB colour int and the object cannot change, so switching theme needs a new instance.
 */
package app.feed;

// Reading theme colours, dark or light.
public final class ThemeColors {

    public final int primaryBackground;

    public final int primaryText;

    public final int cardBackground;

    public final int secondaryBackground;

    public final int headingText;

    public final int hintColor;

    public final int accentColor;

    public final int toolbarColor;

    public ThemeColors(boolean dark) {

      primaryBackground = dark ? 0xFF0C1A23 : 0xFFEEF3F7;

      primaryText = dark ? 0xFF142632 : 0xFFFFFFFF;

      cardBackground = dark ? 0xFF1B3442 : 0xFFE5EDF2;

      secondaryBackground = dark ? 0xFF2B4654 : 0xFFD4E0E7;

      headingText = dark ? 0xFFEEF6FC : 0xFF102837;

      hintColor = dark ? 0xFFB3C6D4 : 0xFF435F71;

      accentColor = dark ? 0xFF75E0C6 : 0xFF08635D;

      toolbarColor = dark ? 0xFF1B4E49 : 0xFFE0F3EE;

    }

  }

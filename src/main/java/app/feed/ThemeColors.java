/*
 * Holds a fixed palette picked once at construction from the dark flag. Each field is an opaque
 * ARGB colour int and the object cannot change, so switching theme needs a new instance.
 */
package app.feed;

// Reading theme colours, dark or light.
public final class ThemeColors {

    public final int primaryBackground;

    public final int surfaceColor;

    public final int imageBackground;

    public final int borderColor;

    public final int textColor;

    public final int hintColor;

    public final int accentColor;

    public final int accentBackground;

    public ThemeColors(boolean dark) {

      primaryBackground = dark ? 0xFF0C1A23 : 0xFFEEF3F7;

      surfaceColor = dark ? 0xFF142632 : 0xFFFFFFFF;

      imageBackground = dark ? 0xFF1B3442 : 0xFFE5EDF2;

      borderColor = dark ? 0xFF2B4654 : 0xFFD4E0E7;

      textColor = dark ? 0xFFEEF6FC : 0xFF102837;

      hintColor = dark ? 0xFFB3C6D4 : 0xFF435F71;

      accentColor = dark ? 0xFF75E0C6 : 0xFF08635D;

      accentBackground = dark ? 0xFF1B4E49 : 0xFFE0F3EE;

    }

  }

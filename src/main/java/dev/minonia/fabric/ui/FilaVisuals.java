/*
 * Draws the UI's textures: a landscape background scaled to cover the screen, a header band for
 * list screens, the logo, the icon, a centre-cropped landscape thumbnail and the signed-in
 * player's face. The native texture sizes are written into each draw call. Every draw but the face
 * goes through blit, either in the shared image helper or directly in cover. The face keeps a
 * static skin lookup that is rebuilt only when the signed-in profile id changes.
 */
package dev.minonia.fabric.ui;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** Texture draws and player-head lookup for the UI. */
final class FilaVisuals {
    private static final Identifier LANDSCAPE =
            Identifier.fromNamespaceAndPath("filamc", "textures/gui/menu_landscape.png");
    private static final Identifier LOGO =
            Identifier.fromNamespaceAndPath("filamc", "textures/gui/logo.png");
    private static final Identifier ICON =
            Identifier.fromNamespaceAndPath("filamc", "icon.png");

    /** Cached per signed-in profile so the skin lookup is not recreated each frame. */
    private static UUID headProfile;
    private static Supplier<PlayerSkin> headSkin;

    private FilaVisuals() {
    }

    /** The backdrop of the vanilla list screens, with their 23 px header band. */
    static void listBackdrop(GuiGraphicsExtractor graphics, int width, int height) {
        // The gradient veil is drawn over the full-screen landscape, and the navigation band with
        // its outline is drawn last, on top of both.
        background(graphics, width, height);
        graphics.fillGradient(0, 0, width, height, FilaTheme.CANVAS_VEIL_TOP, FilaTheme.CANVAS_VEIL_BOTTOM);
        graphics.fill(8, 6, width - 8, 29, FilaTheme.NAVIGATION);
        // The outline width is width - 16, so it matches the band filled from x 8 to width - 8.
        graphics.outline(8, 6, width - 16, 23, FilaTheme.HAIRLINE);
    }

    static void background(GuiGraphicsExtractor graphics, int screenWidth, int screenHeight) {
        // Taking the larger of the two ratios makes the image cover the whole screen, and the
        // other axis overflows. For example, a 1672×1882 screen gives scale 2 and a 3344×1882
        // image drawn at x -836.
        float scale = Math.max(screenWidth / 1672.0F, screenHeight / 941.0F);
        int width = Math.round(1672 * scale);
        int height = Math.round(941 * scale);
        image(graphics, LANDSCAPE, (screenWidth - width) / 2, (screenHeight - height) / 2,
                width, height, 1672, 941);
    }

    static void logo(GuiGraphicsExtractor graphics, int x, int y, int width) {
        // The height is a third of the width, which keeps the 2172×724 texture's 3:1 shape.
        image(graphics, LOGO, x, y, width, Math.round(width / 3.0F), 2172, 724);
    }

    static void icon(GuiGraphicsExtractor graphics, int x, int y, int size) {
        image(graphics, ICON, x, y, size, size, 256, 256);
    }

    /** Draws the landscape texture center-cropped to the target's aspect ratio. */
    static void cover(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // One of these two values stays at full texture size and the other shrinks to the target's
        // aspect. For a 46×37 thumbnail this gives a 1170×941 source region starting at u = 251.
        int sourceWidth = Math.min(1672, Math.round(941f * width / height));
        int sourceHeight = Math.min(941, Math.round(1672f * height / width));
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, LANDSCAPE, x, y, (1672 - sourceWidth) / 2.0f,
                (941 - sourceHeight) / 2.0f, width, height, sourceWidth, sourceHeight,
                1672, 941);
    }

    static void head(GuiGraphicsExtractor graphics, int x, int y, int size) {
        Minecraft minecraft = Minecraft.getInstance();
        UUID profile = minecraft.getUser().getProfileId();
        // The lookup is rebuilt only on the first call or after the profile id changes. Otherwise
        // every frame reuses the cached supplier.
        if (headSkin == null || !profile.equals(headProfile)) {
            headProfile = profile;
            headSkin = minecraft.getSkinManager()
                    .createLookup(minecraft.getGameProfile(), false);
        }
        PlayerFaceExtractor.extractRenderState(graphics, headSkin.get(), x, y, size);
    }

    private static void image(
            GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width,
            int height, int textureWidth, int textureHeight) {
        // Maps the whole texture, from (0, 0) to its full size, onto the target rectangle, scaling
        // it as needed.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, width, height,
                textureWidth, textureHeight, textureWidth, textureHeight);
    }
}

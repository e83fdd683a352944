/*
 * Base for the themed full-screen pages. init adds the header navigation on every page except
 * home, lets the subclass build its widgets, then sets the initial focus. navigate maps each Page
 * to a concrete screen, handing this screen as parent to the two vanilla-style lists and the
 * original exitTarget to the themed pages. Escape therefore leads from any page back to home, and
 * from home to exitTarget. Backgrounds and header chrome are drawn here for all pages.
 */
package dev.minonia.fabric.ui;

import dev.minonia.fabric.MinoNiaMod;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class FilaScreen extends Screen {
    /**
     * The label is the text shown on that page's header tab.
     */
    public enum Page {
        HOME("Home"),
        SINGLEPLAYER("Singleplayer"),
        MULTIPLAYER("Multiplayer"),
        SHARED_WORLDS("Shared Worlds"),
        FRIENDS("Friends"),
        COSMETICS("Cosmetics"),
        SETTINGS("Settings"),
        PROFILE("Profile");

        final String label;

        Page(String label) {
            this.label = label;
        }
    }

    protected static final int PAGE_TOP = 52;
    protected static final int PAGE_MARGIN = 12;

    protected final Screen exitTarget;
    protected final Page page;
    /**
     * Set during init so rendering knows whether to draw the status dot in place of the profile
     * button.
     */
    private boolean profileButtonShown;

    protected FilaScreen(Component title, Screen exitTarget, Page page) {
        super(title);
        this.exitTarget = exitTarget;
        this.page = page;
    }

    @Override
    protected final void init() {
        // Home builds its own top-right profile button, so it gets no header.
        if (page != Page.HOME) addHeaderNavigation();
        buildPage();
        setInitialFocus();
    }

    protected abstract void buildPage();

    protected int contentX() {
        return PAGE_MARGIN;
    }

    protected int contentWidth() {
        // Width never falls below 120, so in windows narrower than 144 px the content reaches past
        // the right margin.
        return Math.max(120, width - PAGE_MARGIN * 2);
    }

    protected int contentBottom() {
        return height - PAGE_MARGIN;
    }

    private void addHeaderNavigation() {
        addRenderableWidget(new FilaButton(10, 8, 42, 22, Component.literal("‹ Back"),
                FilaButton.Variant.QUIET, false, () -> navigate(Page.HOME)));

        // Without tabs, the navigation ends at 104, just past the back button and the header icon.
        int navigationRight = 104;
        if (isPlayPage()) {
            int navX = 104;
            // Each tab is its label width plus 6 px and starts 2 px after the previous one; the
            // last return value is the right edge plus that gap.
            navX = addHeaderDestination(navX, font.width(Page.SINGLEPLAYER.label) + 6, Page.SINGLEPLAYER);
            navX = addHeaderDestination(navX, font.width(Page.MULTIPLAYER.label) + 6, Page.MULTIPLAYER);
            navigationRight = addHeaderDestination(navX, font.width(Page.SHARED_WORLDS.label) + 6, Page.SHARED_WORLDS);
        }

        int profileWidth = 78;
        // On play pages the profile button needs room for the tabs plus its 78 px and 14 px of
        // spacing, e.g. if the tabs end at 318 the window must be 410 wide; other pages need a
        // fixed 350 px, and the Profile page never shows it.
        profileButtonShown = width >= (isPlayPage() ? navigationRight + profileWidth + 14 : 350) && page != Page.PROFILE;
        if (profileButtonShown) {
            addRenderableWidget(new FilaButton(width - profileWidth - 10, 8, profileWidth, 22,
                    Component.literal(minecraft.getUser().getName()), FilaButton.Variant.SECONDARY, true,
                    () -> navigate(Page.PROFILE)).playerHead());
        }
    }

    private int addHeaderDestination(int x, int buttonWidth, Page destination) {
        FilaButton button = new FilaButton(x, 8, buttonWidth, 22, Component.literal(destination.label),
                FilaButton.Variant.NAVIGATION, false, () -> navigate(destination)).selected(destination == page);
        // The current page's tab is both selected and inactive, so it stays highlighted while
        // pressing it does nothing.
        button.active = destination != page;
        addRenderableWidget(button);
        return x + buttonWidth + 2;
    }

    private boolean isPlayPage() {
        return page == Page.SINGLEPLAYER || page == Page.MULTIPLAYER || page == Page.SHARED_WORLDS;
    }

    protected void navigate(Page destination) {
        // The switch covers every Page constant, so a new page needs a case here to compile.
        minecraft.setScreenAndShow(switch (destination) {
            case HOME -> new FilaHomeScreen(exitTarget);
            case SINGLEPLAYER -> new FilaSelectWorldScreen(this);
            case MULTIPLAYER -> new FilaMultiplayerScreen(this);
            case SHARED_WORLDS -> new FilaMinoNiaScreen(exitTarget);
            // These three pages share one generic section screen keyed by the page.
            case FRIENDS, COSMETICS, PROFILE -> new FilaSectionScreen(exitTarget, destination);
            case SETTINGS -> new FilaSettingsScreen(exitTarget);
        });
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        FilaVisuals.background(graphics, width, height);
        if (page == Page.HOME) {
            // Home gets only its own translucent gradient; other pages add the theme veil and a
            // header bar from y 6 to 33 with a hairline outline.
            graphics.fillGradient(0, 0, width, height, 0x08080A10, 0x54080A10);
        } else {
            graphics.fillGradient(0, 0, width, height, FilaTheme.CANVAS_VEIL_TOP, FilaTheme.CANVAS_VEIL_BOTTOM);
            graphics.fill(8, 6, width - 8, 33, FilaTheme.NAVIGATION);
            graphics.outline(8, 6, width - 16, 27, FilaTheme.HAIRLINE);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Home draws no header chrome, matching init, which skips its header widgets.
        if (page == Page.HOME) return;
        // The icon sits at x 62, between the back button ending at 52 and the tabs starting at
        // 104.
        FilaVisuals.icon(graphics, 62, 8, 23);
        // Play pages show tabs in place of a title; the others draw a divider at x 98 and the
        // title from x 107.
        if (!isPlayPage()) {
            graphics.verticalLine(98, 11, 28, FilaTheme.HAIRLINE);
            FilaTheme.text(graphics, font, title, 107, 13, FilaTheme.TEXT, false);
        }
        // Where the profile button is not shown (narrow windows and the Profile page), a backend
        // status dot stands at the top right instead.
        if (!profileButtonShown) {
            FilaTheme.statusDot(graphics, width - 14, 16,
                    MinoNiaMod.backendRuntime().isPresent() ? FilaTheme.SUCCESS : FilaTheme.TEXT_MUTED);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Home with no exit target has nowhere to go, so Escape is ignored there; every other page
        // escapes to home.
        return exitTarget != null || page != Page.HOME;
    }

    @Override
    public void onClose() {
        // Other pages always return to a fresh home screen that carries the same exitTarget; home
        // with a null exitTarget stays put.
        if (page != Page.HOME) minecraft.setScreenAndShow(new FilaHomeScreen(exitTarget));
        else if (exitTarget != null) minecraft.setScreenAndShow(exitTarget);
    }
}

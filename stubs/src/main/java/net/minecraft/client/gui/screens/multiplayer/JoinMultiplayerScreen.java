// Stand-in for Minecraft's JoinMultiplayerScreen, written for this project: an empty server list with a
// direct-connect field.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's screen, no saved servers are loaded, and this field takes the place of the
 * separate direct-connect screen, so the address connects straight away.
 */
public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;
    private EditBox address;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.literal("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        address = addRenderableWidget(new EditBox(font, width / 2 - 154, height - 52, 200, 20,
                Component.literal("Server Address")));
        address.setHint(Component.literal("host:port"));
        addRenderableWidget(Button.builder(Component.literal("Join Server"), ignored -> join())
                .bounds(width / 2 + 50, height - 52, 104, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), ignored -> onClose())
                .bounds(width / 2 - 75, height - 28, 150, 20).build());
    }

    private void join() {
        String text = address.getValue().strip();
        if (text.isEmpty()) return;
        int colon = text.lastIndexOf(':');
        String host = colon < 0 ? text : text.substring(0, colon);
        int port = 25565;
        try {
            if (colon >= 0) port = Integer.parseInt(text.substring(colon + 1));
        } catch (NumberFormatException e) {
            return;
        }
        ConnectScreen.startConnecting(this, minecraft, new ServerAddress(host, port),
                new ServerData("Minecraft Server", text, ServerData.Type.OTHER), false, null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title.getString(), width / 2, 20, 0xFFFFFFFF);
        graphics.centeredText(font, "No servers added", width / 2, 60, 0xFFA0A0A0);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}

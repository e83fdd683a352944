/*
 * Builds and paints the shared-worlds page: a search box, a list of world cards with a play or
 * sync button on each, and, when the content area is wide enough, a side column of create, convert
 * and member actions. World data comes from the product service on a virtual thread. Results and
 * status text go into volatile fields, and each background task ends by queuing a widget rebuild
 * on the client thread, which reads those fields again. Selection, search text and member-tool
 * mode live in plain fields that outlast rebuilds, because buildPage reads them back each time.
 * tick runs the rebuilds caused by typing a search, and a periodic refresh while any world is in a
 * transient state.
 */
package dev.minonia.fabric.ui;

import dev.minonia.core.CoreException;
import dev.minonia.core.model.MemberInfo;
import dev.minonia.core.model.PlayWorldResult;
import dev.minonia.core.model.SharedWorldView;
import dev.minonia.core.model.SynchronizationProgress;
import dev.minonia.core.model.WorldAvailabilityState;
import dev.minonia.fabric.SharedWorldBootstrapStage;
import dev.minonia.fabric.SharedWorldConversionScreen;
import dev.minonia.fabric.SharedWorldCreationScreen;
import dev.minonia.fabric.SharedWorldProductService;
import dev.minonia.fabric.MinoNiaMod;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Shared Worlds page: lists the user's MinoNia and runs world and member actions. */
public class FilaMinoNiaScreen extends FilaScreen {
  /**
   * Replaced as a whole by refresh on a background thread, and volatile so the client thread sees
   * the new list on its next rebuild or render. It starts empty so filtering and selection lookups
   * work before the first load.
   */
  private volatile List<SharedWorldView> worlds = List.of();
  /**
   * True until the first refresh finishes, whether it succeeds or fails. While true, render draws
   * placeholder rows instead of the empty-list panel, and buildPage starts a refresh if none is
   * running.
   */
  private volatile boolean loading = true;
  /**
   * Stops refresh calls from overlapping. Cleared in the background task's finally block, or at
   * once when no service is present.
   */
  private volatile boolean refreshInFlight;
  /**
   * One-line status text shown near the title. Both threads write it, and its wording also decides
   * its color in noticeColor.
   */
  private volatile String notice = "Connecting to MinoNia…";
  /**
   * Kept across widget rebuilds. Null until the user clicks a card or the first nonempty load
   * picks the first world.
   */
  private String selectedWorldId;
  private String query = "";
  /**
   * Set by the search box responder and consumed in tick, so the list is rebuilt on the next tick
   * instead of inside the typing callback, which would replace the EditBox whose callback is still
   * running.
   */
  private boolean queryDirty;
  /**
   * Counts ticks since the last automatic refresh. It only advances on ticks that did not run a
   * search rebuild.
   */
  private int refreshTicks;
  private EditBox search;
  private EditBox member;
  /**
   * When true and a world is selected, the side column shows the member form instead of the create
   * and convert actions.
   */
  private boolean memberTools;

  public FilaMinoNiaScreen(Screen exitTarget) {
    super(Component.literal("MinoNia"), exitTarget, Page.SHARED_WORLDS);
  }

  @Override
  protected void buildPage() {
    // Layout example: at a content width of 400 the page splits, leaving a 112-wide action column
    // and a list at x + 120 that is 280 wide. Below 320 the list takes the full width and the
    // Create button moves onto the search row.
    int x = contentX();
    int w = contentWidth();
    int bodyY = 76;
    boolean split = w >= 320;
    int actionWidth = split ? 112 : 0;
    int listX = split ? x + actionWidth + 8 : x;
    int listWidth = split ? w - actionWidth - 8 : w;
    search =
        addRenderableWidget(
            new EditBox(font, listX, 54, Math.min(118, listWidth), 18, Component.literal("Search MinoNia")));
    search.setHint(Component.literal("Search worlds"));
    // Restores the typed text, because each rebuildWidgets call creates a fresh EditBox.
    search.setValue(query);
    search.setResponder(value -> { query = value; queryDirty = true; });
    // Actions that call the backend are disabled until bootstrap reaches READY. Selecting worlds
    // stays usable.
    boolean backendReady = MinoNiaMod.bootstrapStatus().stage() == SharedWorldBootstrapStage.READY;
    if (split) buildQuickActions(x, bodyY, actionWidth, backendReady);
    List<SharedWorldView> visible = filteredWorlds();
    int rowY = bodyY;
    int rowHeight = 47;
    // Each row is 47 high plus a 4-pixel gap, and the narrow layout keeps 18 pixels at the bottom
    // for the notice line. Example: 200 pixels of height in split mode gives 200 / 51 = 3 rows. At
    // least one row is always placed.
    int availableRows = Math.max(1, (contentBottom() - rowY - (split ? 0 : 18)) / (rowHeight + 4));
    for (SharedWorldView view : visible.stream().limit(availableRows).toList()) {
      String worldId = view.membership().worldId();
      // Cards narrower than 210 reserve no space and get no per-row button. Selection still works
      // by clicking the card.
      int actionReserve = listWidth >= 210 ? 68 : 0;
      addRenderableWidget(new SharedWorldCard(
          listX, rowY, listWidth, rowHeight, view, actionReserve,
          worldId.equals(selectedWorldId), () -> {
            selectedWorldId = worldId;
            notice = detailLine(view);
            rebuildWidgets();
          }));
      if (actionReserve > 0) {
        // A world in SYNC_REQUIRED gets a Sync button in place of the play button. Every other
        // state gets a primary button labeled by primaryAction.
        boolean sync = view.status().state() == WorldAvailabilityState.SYNC_REQUIRED;
        FilaButton action = sync
            ? FilaButton.secondary(listX + listWidth - 62, rowY + 13, 54, Component.literal("Sync"), () -> {
                // Selection is set first because syncSelected acts on selectedWorldId, not on this
                // row's view.
                selectedWorldId = worldId; syncSelected();
              })
            : FilaButton.primary(listX + listWidth - 62, rowY + 13, 54, Component.literal(primaryAction(view)), () -> {
                // Selection is set first because playSelected sends selectedWorldId to the
                // service.
                selectedWorldId = worldId; playSelected();
              });
        // Sync is always clickable here, since that button only appears in the sync state. Play is
        // enabled only for states that canPlay accepts.
        action.active = sync || canPlay(view.status().state());
        addRenderableWidget(action);
      }
      rowY += rowHeight + 4;
    }
    if (!split) {
      FilaButton create = FilaButton.secondary(
          x + w - 68, 53, 68, Component.literal("Create"),
          () -> minecraft.setScreenAndShow(new SharedWorldCreationScreen(this)));
      create.active = backendReady;
      addRenderableWidget(create);
    }
    // The first build starts the initial load. Later builds made while loading skip it, because
    // the flag shows a request is already out.
    if (loading && !refreshInFlight) refresh();
  }

  private void buildQuickActions(int x, int y, int width, boolean backendReady) {
    // The member form needs a selected world. If the selection no longer resolves after a refresh,
    // the normal actions show even though memberTools stays true.
    if (memberTools && selectedView() != null) {
      // Stored in the field so inviteMember and removeMember can read the typed ID. A rebuild
      // replaces it with an empty box.
      member =
          addRenderableWidget(
              new EditBox(font, x, y + 22, width, 20, Component.literal("Member account ID")));
      member.setHint(Component.literal("Account ID"));
      FilaButton invite =
          FilaButton.primary(x, y + 46, width, Component.literal("Invite"), this::inviteMember);
      invite.active = backendReady;
      addRenderableWidget(invite);
      FilaButton remove =
          new FilaButton(
              x, y + 72, width, 22, Component.literal("Remove member"),
              FilaButton.Variant.DANGER, false, this::removeMember);
      remove.active = backendReady;
      addRenderableWidget(remove);
      addRenderableWidget(
          new FilaButton(
              x, y + 100, width, 20, Component.literal("Back to actions"),
              FilaButton.Variant.QUIET, false,
              () -> { memberTools = false; rebuildWidgets(); }));
      return;
    }
    FilaActionCard create = new FilaActionCard(
        x, y, width, 32, "Create world", "", FilaTheme.ACCENT_BRIGHT,
        () -> minecraft.setScreenAndShow(new SharedWorldCreationScreen(this)));
    create.active = backendReady;
    addRenderableWidget(create);
    FilaActionCard convert = new FilaActionCard(
        x, y + 40, width, 32, "Convert world", "", FilaTheme.TEXT_SECONDARY,
        () -> minecraft.setScreenAndShow(new SharedWorldConversionScreen(this)));
    convert.active = backendReady;
    addRenderableWidget(convert);
    FilaButton members = FilaButton.secondary(
        x, y + 80, width, Component.literal("Manage members"), () -> {
          memberTools = true; rebuildWidgets();
        });
    // Manage members needs both a selection and a ready backend.
    members.active = selectedView() != null && backendReady;
    addRenderableWidget(members);
    // Refresh is not tied to backend readiness. With no service, refresh just shows the bootstrap
    // message.
    addRenderableWidget(
        new FilaButton(
            x, y + 106, width, 20, Component.literal("Refresh status"),
            FilaButton.Variant.QUIET, false, this::refresh));
  }

  /**
   * Lays out a detail column: a play button, then Sync and Members side by side at y + 133, plus
   * an account-ID box with Invite and Remove when at least 250 pixels remain below y. Half widths
   * are (w - 22) / 2, so two buttons with a 6-pixel gap fit inside 8-pixel margins. For w = 160
   * each is 69 wide and the second starts at x + 83.
   */
  private void buildInspector(int x, int y, int w) {
    SharedWorldView selected = selectedView();
    int actionsY = y + 105;
    FilaButton play = FilaButton.primary(
        x + 8, actionsY, w - 16, Component.literal(primaryAction(selected)), this::playSelected);
    play.active = selected != null && canPlay(selected.status().state());
    addRenderableWidget(play);
    FilaButton sync = FilaButton.secondary(
        x + 8, actionsY + 28, (w - 22) / 2, Component.literal("Sync"), this::syncSelected);
    sync.active = selected != null && selected.status().state() == WorldAvailabilityState.SYNC_REQUIRED;
    addRenderableWidget(sync);
    FilaButton manage = FilaButton.secondary(
        x + 14 + (w - 22) / 2, actionsY + 28, (w - 22) / 2,
        Component.literal("Members"), () -> notice = "Member tools are ready below");
    manage.active = selected != null;
    addRenderableWidget(manage);
    if (contentBottom() - y >= 250) {
      member =
          addRenderableWidget(
              new EditBox(font, x + 8, actionsY + 56, w - 16, 20, Component.literal("Member account ID")));
      member.setHint(Component.literal("Member account ID"));
      FilaButton invite = FilaButton.secondary(
          x + 8, actionsY + 82, (w - 22) / 2, Component.literal("Invite"), this::inviteMember);
      // Unlike the quick-action column, these buttons depend only on a selection, not on backend
      // readiness.
      invite.active = selected != null;
      addRenderableWidget(invite);
      FilaButton remove =
          new FilaButton(
              x + 14 + (w - 22) / 2,
              actionsY + 82,
              (w - 22) / 2,
              22,
              Component.literal("Remove"),
              FilaButton.Variant.QUIET,
              false,
              this::removeMember);
      remove.active = selected != null;
      addRenderableWidget(remove);
    }
  }

  /**
   * Places two side-by-side buttons, each half of width minus an 8-pixel gap, but never narrower
   * than 52. Example: width 100 gives 46, raised to 52, so the pair spans 112.
   */
  private void buildCompactActions(int x, int y, int width) {
    SharedWorldView selected = selectedView();
    int buttonWidth = Math.max(52, (width - 8) / 2);
    FilaButton play = FilaButton.primary(
        x, y, buttonWidth, Component.literal(primaryAction(selected)), this::playSelected);
    play.active = selected != null && canPlay(selected.status().state());
    addRenderableWidget(play);
    FilaButton sync = FilaButton.secondary(
        x + buttonWidth + 8, y, buttonWidth, Component.literal("Sync"), this::syncSelected);
    sync.active = selected != null && selected.status().state() == WorldAvailabilityState.SYNC_REQUIRED;
    addRenderableWidget(sync);
  }

  @Override
  public void tick() {
    super.tick();
    // A pending search change takes priority: the list is rebuilt and the refresh counter is left
    // alone for that tick.
    if (queryDirty) { queryDirty = false; rebuildWidgets(); return; }
    // Polls about every 30 ticks, and only while some world is starting, hosted here or
    // synchronizing. The counter keeps counting in other states, so the first tick that sees a
    // transient state refreshes at once.
    if (++refreshTicks >= 30 && worlds.stream().anyMatch(view -> isTransient(view.status().state()))) {
      refreshTicks = 0;
      refresh();
    }
  }

  private List<SharedWorldView> filteredWorlds() {
    // Case-insensitive substring match on the display name or the owner. A blank query returns the
    // stored list itself.
    String needle = query.strip().toLowerCase(Locale.ROOT);
    if (needle.isEmpty()) return worlds;
    return worlds.stream()
        .filter(
            view ->
                displayName(view).toLowerCase(Locale.ROOT).contains(needle)
                    || view.membership().owner().toLowerCase(Locale.ROOT).contains(needle))
        .toList();
  }

  private SharedWorldView selectedView() {
    // Looks the selection up by ID each time, so after a refresh it resolves to the new view
    // object, or to null if the world is gone.
    return worlds.stream()
        .filter(view -> view.membership().worldId().equals(selectedWorldId))
        .findFirst()
        .orElse(null);
  }

  private void refresh() {
    refresh(null);
  }

  /** A non-null outcome (such as a finished sync) stays the notice once the list has loaded. */
  private void refresh(String outcome) {
    // A second call made while one is running is dropped, along with its outcome text.
    if (refreshInFlight) return;
    refreshInFlight = true;
    notice = "Refreshing world status…";
    // The listing runs on a virtual thread so the blocking service call stays off the client
    // thread. With no service, the else branch runs at once on the caller's thread.
    MinoNiaMod.productService().ifPresentOrElse(service -> Thread.startVirtualThread(() -> {
      try {
        List<SharedWorldView> loaded = service.listMinoNia();
        worlds = loaded;
        // Picks the first world only when nothing was chosen. A stale selection is kept, and
        // selectedView then returns null for it.
        if (selectedWorldId == null && !loaded.isEmpty()) {
          selectedWorldId = loaded.getFirst().membership().worldId();
        }
        // An explicit outcome comes first, then the empty message, then a count. Example: three
        // worlds and no outcome give "3 worlds are ready", and one gives "1 world is ready".
        notice = outcome != null ? outcome : loaded.isEmpty()
            ? "No MinoNia yet. Create one or convert a local world."
            : loaded.size() + (loaded.size() == 1 ? " world is ready" : " worlds are ready");
        loading = false;
      } catch (CoreException failure) {
        notice = SharedWorldProductService.userMessage(failure);
        loading = false;
      } catch (RuntimeException failure) {
        notice = safeMessage(failure);
        loading = false;
      } finally {
        // Cleared before the rebuild is queued, so the buildPage that rebuild runs does not see a
        // request still in flight.
        refreshInFlight = false;
        // Widgets are rebuilt on the client thread, so the rebuild is queued through
        // minecraft.execute.
        minecraft.execute(this::rebuildWidgets);
      }
    }), () -> {
      // With no service, the bootstrap status message explains why, and loading ends so the empty
      // state can render.
      refreshInFlight = false;
      loading = false;
      notice = MinoNiaMod.bootstrapStatus().message();
      rebuildWidgets();
    });
  }

  /**
   * The service call, and any connect it leads to, starts off the client thread through
   * runSelected. The returned string becomes the notice.
   */
  private void playSelected() {
    runSelected(
        service -> {
          // Reads selectedWorldId when the background task runs. The row buttons set it just
          // before calling.
          PlayWorldResult result = service.playWorld(selectedWorldId);
          return switch (result.action()) {
            case HOST_STARTING -> "World prepared. Starting local host…";
            case JOIN_REMOTE -> {
              // Minecraft's own connect flow joins through the local proxy, on the client thread.
              var endpoint = result.gameplayEndpoint();
              // The text host:port is used as both the name and the address of the ServerData
              // entry.
              String address = endpoint.address() + ":" + endpoint.port();
              minecraft.execute(() -> ConnectScreen.startConnecting(this, minecraft,
                  new ServerAddress(endpoint.address(), endpoint.port()),
                  new ServerData(address, address, ServerData.Type.OTHER), false, null));
              yield "Connection established. Joining world…";
            }
            // Any other action is shown by its enum name.
            default -> "Preparing world: " + result.action();
          };
        });
  }

  /**
   * Unlike runSelected, synchronizeWorld is called on the current thread and returns a future. Its
   * completion is handled back on the client thread.
   */
  private void syncSelected() {
    SharedWorldView selected = selectedView();
    if (selected == null) return;
    notice = "Planning secure synchronization…";
    MinoNiaMod.productService()
        .ifPresent(
            service -> {
              try {
                service
                    .synchronizeWorld(selectedWorldId)
                    .whenComplete(
                        (result, failure) ->
                            minecraft.execute(
                                () -> {
                                  notice =
                                      failure == null
                                          ? "Synchronization complete and verified"
                                          : safeMessage(failure);
                                  // Passes the result text to refresh, so it stays as the notice
                                  // after the list reloads instead of the world count.
                                  refresh(notice);
                                }));
                // Rebuilds right away so the planning notice shows while the future runs.
                rebuildWidgets();
              } catch (RuntimeException failure) {
                notice = safeMessage(failure);
                rebuildWidgets();
              }
            });
  }

  private void inviteMember() {
    // Reads the account ID from the member box the last build created. When no box is on screen
    // the field is null, which is treated like an empty entry.
    String userId = member == null ? "" : member.getValue().strip();
    if (userId.isEmpty()) {
      notice = "Enter a member account ID";
      rebuildWidgets();
      return;
    }
    runSelected(
        service -> {
          // The invite lasts 24 hours, matching the message returned.
          service.inviteMember(selectedWorldId, userId, Duration.ofHours(24));
          return "Invite created. It expires in 24 hours.";
        });
  }

  private void removeMember() {
    String userId = member == null ? "" : member.getValue().strip();
    if (userId.isEmpty()) {
      notice = "Enter the member account ID to remove";
      rebuildWidgets();
      return;
    }
    runSelected(
        service -> {
          service.removeMember(selectedWorldId, userId);
          return "Member removed. Access keys are rotating.";
        });
  }

  /**
   * Shared path for one-shot service calls. It checks for a selection, shows "Working…", runs the
   * action on a virtual thread, turns its string or failure into the notice, and queues a rebuild
   * on the client thread. Unlike refresh, it has no in-flight guard.
   */
  private void runSelected(ServiceAction action) {
    if (selectedView() == null) {
      notice = "Select a world first";
      rebuildWidgets();
      return;
    }
    notice = "Working…";
    MinoNiaMod.productService().ifPresentOrElse(service -> Thread.startVirtualThread(() -> {
      try {
        notice = action.run(service);
      } catch (CoreException failure) {
        notice = SharedWorldProductService.userMessage(failure);
      } catch (RuntimeException failure) {
        notice = safeMessage(failure);
      }
      // Runs after either a result or a caught failure, so the page redraws with the new notice.
      minecraft.execute(this::rebuildWidgets);
    }), () -> {
      // With no service, the bootstrap status message becomes the notice at once.
      notice = MinoNiaMod.bootstrapStatus().message();
      rebuildWidgets();
    });
  }

  @Override
  public void extractBackground(
      GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    super.extractBackground(graphics, mouseX, mouseY, delta);
  }

  @Override
  public void extractRenderState(
      GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    // Text drawn over the widgets each frame. The list position repeats buildPage's layout so
    // placeholders and empty panels line up with the cards.
    super.extractRenderState(graphics, mouseX, mouseY, delta);
    int x = contentX();
    int w = contentWidth();
    FilaTheme.text(graphics, font, "Shared Worlds", x, 40, FilaTheme.TEXT, false);
    // In the split layout the notice sits in the 112-wide action column at y 54, beside the search
    // box. Otherwise it spans the full width on the last line of the content area, clipped to fit.
    int noticeWidth = w >= 320 ? 112 : w;
    int noticeY = w >= 320 ? 54 : contentBottom() - 9;
    FilaTheme.text(graphics, font, FilaTheme.clipped(font, notice, noticeWidth), x, noticeY,
        noticeColor(), false);
    if (loading) {
      int listX = w >= 320 ? x + 120 : x;
      drawLoadingRows(graphics, listX, 76, x + w - listX);
    } else if (filteredWorlds().isEmpty()) {
      int listX = w >= 320 ? x + 120 : x;
      int listWidth = x + w - listX;
      FilaTheme.panel(graphics, listX, 76, listWidth, 72, false);
      // The empty panel's wording depends on whether a search is typed.
      FilaTheme.text(graphics, font,
          query.isBlank() ? "No MinoNia yet" : "No worlds match your search",
          listX + 14, 94, FilaTheme.TEXT, false);
      FilaTheme.text(graphics, font,
          query.isBlank()
              ? "Create a new world or convert a closed local save."
              : "Try a world name or owner.",
          listX + 14, 110, FilaTheme.TEXT_SECONDARY, false);
    }
    if (memberTools && selectedView() != null && w >= 320) {
      FilaTheme.text(graphics, font, "MEMBERS", x, 76, FilaTheme.TEXT_MUTED, false);
    }
  }

  /**
   * Paints the detail panel from y + 48 to the content bottom, at least 154 high. It shows a
   * placeholder when nothing is selected, and otherwise the cover, name, status, owner, up to four
   * member tiles, and a progress bar during an unfinished sync.
   */
  private void drawInspector(GuiGraphicsExtractor graphics, int x, int y, int w) {
    FilaTheme.panel(graphics, x, y + 48, w, Math.max(154, contentBottom() - y - 48), true);
    SharedWorldView selected = selectedView();
    if (selected == null) {
      FilaTheme.text(graphics, font, "Select a world", x + 10, y + 62, FilaTheme.TEXT, false);
      FilaTheme.text(graphics, font, "Actions and health details appear here.",
          x + 10, y + 78, FilaTheme.TEXT_SECONDARY, false);
      return;
    }
    int visualX = x + 10;
    int visualY = y + 58;
    drawWorldVisual(graphics, visualX, visualY, 56, 40, selected.membership().worldId().hashCode());
    FilaTheme.text(graphics, font, FilaTheme.clipped(font, displayName(selected), w - 86),
        x + 76, y + 58, FilaTheme.TEXT, false);
    FilaTheme.text(
        graphics,
        font,
        statusLabel(selected.status().state()),
        x + 76,
        y + 74,
        statusColor(selected.status().state()),
        false);
    FilaTheme.text(graphics, font, FilaTheme.clipped(font, "Owner " + shortId(selected.membership().owner()), w - 86),
        x + 76, y + 88, FilaTheme.TEXT_MUTED, false);
    int memberY = y + 81;
    FilaTheme.text(graphics, font, "Members  " + selected.membership().members().size(),
        x + 76, memberY, FilaTheme.TEXT_SECONDARY, false);
    int avatarX = x + 76;
    for (MemberInfo person : selected.membership().members().stream().limit(4).toList()) {
      // Keeps the base color and ORs in up to 0x3F per channel from the ID's hash, so a given ID
      // always gets the same muted tile.
      int color = 0xFF263844 | (person.userId().hashCode() & 0x003F3F3F);
      graphics.fill(avatarX, memberY + 12, avatarX + 11, memberY + 23, color);
      // A blank ID shows "?", otherwise its first character in upper case.
      String initial = person.userId().isBlank() ? "?" :
          person.userId().substring(0, 1).toUpperCase(Locale.ROOT);
      graphics.centeredText(font, initial, avatarX + 5, memberY + 13, FilaTheme.TEXT);
      avatarX += 14;
    }
    SynchronizationProgress progress = selected.status().synchronization();
    if (progress != null && !progress.complete()) {
      // The bar sits at y + 224 on tall panels and at y + 164 otherwise, but never closer than 22
      // pixels to the content bottom.
      int barY = Math.min(contentBottom() - 22, y + (contentBottom() - y >= 250 ? 224 : 164));
      // The total is floored at 1, which avoids dividing by zero when the size is zero. The ratio
      // is capped at 1. Example: 30 of 120 bytes gives 0.25.
      long total = Math.max(1, progress.totalBytes());
      double completion = Math.min(1.0, progress.transferredBytes() / (double) total);
      FilaTheme.progress(graphics, x + 10, barY, w - 20, completion);
      FilaTheme.text(graphics, font, "Sync: " + progress.stage(), x + 10, barY + 9, FilaTheme.TEXT_SECONDARY, false);
    }
  }

  private static void drawWorldVisual(
      GuiGraphicsExtractor graphics, int x, int y, int width, int height, int seed) {
    FilaVisuals.cover(graphics, x, y, width, height);
    graphics.outline(x, y, width, height, FilaTheme.HAIRLINE);
  }

  /**
   * Draws three skeleton rows spaced 50 apart, each 46 high, with a square thumbnail block and two
   * bars of different lengths.
   */
  private void drawLoadingRows(GuiGraphicsExtractor graphics, int x, int y, int width) {
    for (int i = 0; i < 3; i++) {
      FilaTheme.panelFlat(graphics, x, y + i * 50, width, 46, 0xD10A151B);
      graphics.fill(x + 8, y + 7 + i * 50, x + 40, y + 39 + i * 50, 0xFF26313A);
      graphics.fill(x + 50, y + 10 + i * 50, x + width - 18, y + 16 + i * 50, 0xFF2B3741);
      graphics.fill(x + 50, y + 26 + i * 50, x + width - 48, y + 31 + i * 50, 0xFF243039);
    }
  }

  private int noticeColor() {
    // The color is chosen by wording: any notice containing "could" or "failed", in any case, uses
    // the danger color.
    return notice.toLowerCase(Locale.ROOT).contains("could") || notice.toLowerCase(Locale.ROOT).contains("failed")
        ? FilaTheme.DANGER
        : FilaTheme.TEXT_SECONDARY;
  }

  private static boolean canPlay(WorldAvailabilityState state) {
    // Play is allowed when the world can be hosted here, is hosted remotely, or is already hosted
    // on this device.
    return state == WorldAvailabilityState.READY_TO_HOST
        || state == WorldAvailabilityState.ACTIVE_REMOTE_HOST
        || state == WorldAvailabilityState.HOST_ACTIVE;
  }

  private static boolean isTransient(WorldAvailabilityState state) {
    // States that can change without user action. tick polls while any world is in one of them.
    return state == WorldAvailabilityState.HOST_STARTING
        || state == WorldAvailabilityState.HOST_ACTIVE
        || state == WorldAvailabilityState.SYNCHRONIZING;
  }

  private static String primaryAction(SharedWorldView selected) {
    // A null selection still gives the button a label. SYNCHRONIZING is labeled "Syncing…", but
    // canPlay keeps that button disabled.
    if (selected == null) return "Join";
    return switch (selected.status().state()) {
      case ACTIVE_REMOTE_HOST -> "Join";
      case HOST_ACTIVE -> "Resume";
      case READY_TO_HOST -> "Host & play";
      case SYNCHRONIZING -> "Syncing…";
      default -> "Unavailable";
    };
  }

  static String displayName(SharedWorldView view) {
    // Worlds without a local copy fall back to the first eight characters of their ID.
    return view.localWorld() == null
        ? "Shared world " + shortId(view.membership().worldId())
        : view.localWorld().displayName();
  }

  static String statusLabel(WorldAvailabilityState state) {
    // This switch expression has no default, so it must name every WorldAvailabilityState constant
    // to compile.
    return switch (state) {
      case READY_TO_HOST -> "Ready to host";
      case ACTIVE_REMOTE_HOST -> "Hosted · joinable";
      case HOST_ACTIVE -> "Hosted on this device";
      case HOST_STARTING -> "Starting host";
      case SYNC_REQUIRED -> "Update available";
      case SYNCHRONIZING -> "Synchronizing";
      case CANONICAL_SOURCE_UNAVAILABLE -> "Waiting for an up-to-date device";
      case LOCAL_REPLICA_INCOMPLETE -> "Local copy incomplete";
      case LOCAL_REPLICA_UNVERIFIED -> "Verifying local copy";
      case LOCAL_REPLICA_CORRUPT -> "Repair required";
      case VERSION_INCOMPATIBLE -> "Version incompatible";
      case AUTHORIZATION_REQUIRED -> "Access required";
      case RECOVERY_REQUIRED -> "Recovery available";
      case HOST_FAILED -> "Host failed";
      case WORLD_UNAVAILABLE -> "Unavailable";
    };
  }

  static int statusColor(WorldAvailabilityState state) {
    return switch (state) {
      // Unlisted states, such as CANONICAL_SOURCE_UNAVAILABLE, fall through to the secondary text
      // color.
      case READY_TO_HOST, HOST_ACTIVE, ACTIVE_REMOTE_HOST -> FilaTheme.SUCCESS;
      case SYNC_REQUIRED, SYNCHRONIZING, HOST_STARTING, LOCAL_REPLICA_UNVERIFIED -> FilaTheme.WARNING;
      case VERSION_INCOMPATIBLE, LOCAL_REPLICA_CORRUPT, HOST_FAILED -> FilaTheme.DANGER;
      default -> FilaTheme.TEXT_SECONDARY;
    };
  }

  private static String detailLine(SharedWorldView view) {
    // Joins status label, member count and shortened owner with middle dots, for example "Ready to
    // host · 2 members · owner " followed by eight characters.
    return statusLabel(view.status().state())
        + " · " + view.membership().members().size() + " members"
        + " · owner " + shortId(view.membership().owner());
  }

  private static String shortId(String id) {
    // Keeps the first eight characters. Shorter IDs come back unchanged.
    return id.length() <= 8 ? id : id.substring(0, 8);
  }

  private static String safeMessage(Throwable failure) {
    // Unwraps one level of cause, which covers wrappers such as the CompletionException a future
    // may hand to whenComplete. A CoreException gets the product message. Anything else gives its
    // message, or its class name when the message is null or blank.
    Throwable cause = failure.getCause() == null ? failure : failure.getCause();
    if (cause instanceof CoreException core) return SharedWorldProductService.userMessage(core);
    String message = cause.getMessage();
    return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
  }

  @FunctionalInterface
  private interface ServiceAction {
    String run(SharedWorldProductService service);
  }
}

package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's page manager of one player: it holds the custom page open on the
 * player's screen. A page whose view file is not on the classpath cannot be laid out, so it is
 * refused; the world records the refusal and each page opened.
 */
public class PageManager {
    private volatile CustomPage customPage;

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomPage page) {
        World world = store.getExternalData().getWorld();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        String pageName = page.getClass().getSimpleName() + " for " + (playerRef != null ? playerRef.getUsername() : ref);
        if (page.getViewPath() == null || page.getClass().getClassLoader().getResource(page.getViewPath()) == null) {
            world.record("page " + pageName + " refused: view file " + page.getViewPath() + " is missing");
            return;
        }
        customPage = page;
        world.record("page " + pageName + " opened (view " + page.getViewPath() + ")");
    }

    /**
     * The open page, or null.
     */
    public CustomPage getCustomPage() {
        return customPage;
    }
}

// Stand-in for Architectury's ChatEvent (not served): RECEIVED runs when a player's chat message reaches the server; isFalse() cancels it.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public interface ChatEvent {
    Event<Received> RECEIVED = EventFactory.createEventResult();

    interface Received {
        EventResult received(ServerPlayer player, Component component);
    }
}

// Stand-in for Minecraft's SharedSuggestionProvider (not served): what a command source offers to completions, and the suggest helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    boolean hasPermission(int level);

    static CompletableFuture<Suggestions> suggest(Iterable<String> strings, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String string : strings) {
            if (matchesSubStr(typed, string.toLowerCase(Locale.ROOT))) builder.suggest(string);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] strings, SuggestionsBuilder builder) {
        return suggest(Arrays.asList(strings), builder);
    }

    // An id matches on its full text, or on its path alone when nothing namespaced is typed.
    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> resources, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        boolean namespaced = typed.indexOf(':') >= 0;
        for (ResourceLocation id : resources) {
            if (matchesSubStr(typed, id.toString()) || !namespaced && matchesSubStr(typed, id.getPath())) builder.suggest(id.toString());
        }
        return builder.buildFuture();
    }

    // True when the typed text starts the candidate or one of its '_' / '.' / ':' separated parts.
    static boolean matchesSubStr(String typed, String candidate) {
        if (candidate.startsWith(typed)) return true;
        for (int i = 0; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            // ':' also counts as a separator here; Minecraft's splits only on '_' and '.'.
            if ((c == '_' || c == '.' || c == ':') && candidate.startsWith(typed, i + 1)) return true;
        }
        return false;
    }
}

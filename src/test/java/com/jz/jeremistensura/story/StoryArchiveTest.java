package com.jz.jeremistensura.story;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.GameFixture;

import org.junit.jupiter.api.Test;

class StoryArchiveTest {
    @Test
    void storyCommandOpensTheArchiveOnceThePaidServiceBegins() {
        GameFixture game = new GameFixture();
        assertTrue(game.shown("/jeremistensura story").contains("The Star Stream is dormant"));
        game.act("/jeremistensura admin StartPaidService");
        String shown = game.shown("/jeremistensura story");
        assertTrue(shown.contains("[screen] Story Archive"), shown);
        assertTrue(shown.contains("Completed Stories: 0"), shown);
    }
}

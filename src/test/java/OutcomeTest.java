import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Winning (goals checked when a turn ends, a second stage with its preset
 * piece, level complete with outro, next level, win splash, the campaign's end), losing (loss
 * goal or all units lost, game over, retry or main menu) and the scripts shown on the way
 * (opening pages, stage intro and tips, bombardment, pan to a unit and destroy it). Enemies and
 * units are killed with the game's own GamePiece.die inside quiet(..) to reach an outcome fast;
 * the map-play helpers are TurnAndAiTest's.
 */
public class OutcomeTest extends GameHarness {

    /** Kills the units the level's first loss goal (kind 4) lists. */
    private static void killLossGoalUnits() {
        GameCanvas g = game();
        assertEquals(4, g.goals[g.winGoalCount][1]);
        for (int k = 0; k < g.goals[g.winGoalCount][3]; k++) {
            byId(g.goalArgs[g.winGoalCount][k]).die();
        }
    }

    @Test
    public void winningBothStagesCompletesTheLevelAndOpensTheNext() {
        seed(1);
        startLevel(3);
        GameCanvas g = game();
        GamePiece spider = byId(g.presetPieces[0][0]);
        assertEquals("the stage 2 piece waits hidden", 70, spider.status);
        quiet(() -> TurnAndAiTest.killArmy(1));
        mark();
        TurnAndAiTest.endTurnByMenu();
        waitState(29, 2000);
        assertEquals("stage 2 intro", TurnAndAiTest.scriptText(1, 2, 0), textShown());
        assertEquals("the preset piece appears", 0, spider.status);
        TurnAndAiTest.awaitPlayer();                  // the computer's spider takes its turn
        quiet(() -> spider.die());
        TurnAndAiTest.endTurnByMenu();
        waitState(40, 2000);
        assertEquals("outro", TurnAndAiTest.scriptText(5, 0, 0), textShown());
        press(FIRE);
        waitState(33, 5000);                          // the next level's briefing
        assertEquals(4, g.level);
        assertEquals(4, g.lastLevel);
        assertSeen("22>29", "22>40", "40>33");
    }

    @Test
    public void winningTheLastLevelShowsTheWinSplashThenTheMainMenu() {
        startLevel(10);
        GameCanvas g = game();
        quiet(() -> TurnAndAiTest.killArmy(1));
        TurnAndAiTest.endTurnByMenu();
        waitState(40, 2000);
        press(FIRE);                                  // second outro page
        assertEquals(TurnAndAiTest.scriptText(5, 0, 1), textShown());
        press(FIRE);
        waitState(44, 2000);
        press(FIRE);
        waitState(1, 2000);                           // the campaign is over
        assertEquals(10, g.lastLevel);
        assertFalse("nothing to resume", shown().contains(19));
        assertTrue(shown().contains(21));             // continue
    }

    @Test
    public void losingLeadsToGameOverWithRetryOrMainMenu() {
        startLevel(3);
        GameCanvas g = game();
        quiet(OutcomeTest::killLossGoalUnits);
        TurnAndAiTest.endTurnByMenu();
        waitState(41, 2000);
        assertEquals("stage lost", 140, textShown());
        press(FIRE);                                  // the level's step, then the common one
        assertEquals(41, g.state);
        press(FIRE);
        waitState(39, 1000);
        press(LEFT_SOFT);                             // retry
        waitState(33, 2000);
        press(FIRE);
        toPlay();
        assertEquals(0, byId(g.goalArgs[g.winGoalCount][0]).status);
        assertEquals(1, g.turn);

        startLevel(10);                               // every unit lost
        press(FIRE);                                  // deselect: the right soft key cycles targets
        for (int i = 0; g.targetPiece < 5; i++) {
            assertTrue(i < 4);
            press(RIGHT_SOFT);                        // to an enemy past index 4
        }
        quiet(() -> TurnAndAiTest.killArmy(0));
        TurnAndAiTest.endTurnByMenu();
        waitState(41, 2000);
        assertEquals(141, textShown());
        press(FIRE);
        waitState(39, 1000);
        press(RIGHT_SOFT);                            // main menu
        waitState(1, 1000);
        assertFalse(shown().contains(19));
        // Level 1, with five pieces, must not count targets from the index kept from level 10
        // (once an endless loop in updateCursorInfo here).
        startLevel(1);
        assertEquals(2, g.targetCount);
    }

    @Test
    public void openingPagesRoundBannerIntroAndTipComeBeforePlay() {
        toMainMenu();
        GameCanvas g = game();
        quiet(() -> {
            g.lastLevel = 1;
            g.gameOver = true;
            g.tipsOn = true;
            g.setState(1);
        });
        choose(21);
        waitState(33, 5000);
        mark();
        press(FIRE);
        waitState(50, 2000);
        assertEquals(TurnAndAiTest.scriptText(0, 0, 0), textShown());
        press(FIRE);
        assertEquals("the opening's second page", TurnAndAiTest.scriptText(0, 0, 1), textShown());
        press(FIRE);
        waitState(52, 1000);
        press(FIRE);
        waitState(29, 1000);
        assertEquals("stage 1 intro", TurnAndAiTest.scriptText(1, 1, 0), textShown());
        press(FIRE);
        assertEquals("tip for turn 1", TurnAndAiTest.scriptText(2, 1, 0), textShown());
        press(FIRE);
        waitState(5, 1000);
        assertSeen("33>4", "4>50", "50>52", "52>29", "29>5");
    }

    @Test
    public void bombardmentOutroBlastsTheMapThenTheWinSplashLeadsToLevel6() {
        startLevel(5);
        GameCanvas g = game();
        quiet(() -> TurnAndAiTest.killArmy(1));
        int objects = g.objectCount;
        TurnAndAiTest.endTurnByMenu();
        waitState(40, 2000);
        press(FIRE);                                  // no key cuts the barrage short
        waitUntil(() -> g.flashCount >= 3, 5000, "blasts");
        assertEquals(40, g.state);
        assertTrue("blasts on the map", g.objectCount >= objects + 3);
        for (int i = 0; i < g.armies[0].unitCount; i++) {
            assertEquals("player's unit hit", 0, g.pieces[i].health);
        }
        quiet(() -> g.flashCount = 16);               // skip the rest of the barrage
        int closing = TurnAndAiTest.scriptText(5, 0, 1);
        waitUntil(() -> textShown() == closing, 3000, "closing page");
        press(FIRE);
        waitState(44, 2000);                          // the win splash after level 5
        assertEquals(6, g.level);
        press(FIRE);
        waitState(33, 5000);
    }

    @Test
    public void stageLostScriptPansToTheNamedUnitAndDestroysIt() {
        startLevel(6);
        GameCanvas g = game();
        int step = 0;
        while (g.scriptSteps[step][0] != 3 || g.scriptSteps[step][2] != 4) {
            step++;                                   // the stage lost step of style 4
        }
        GamePiece named = byId(g.scriptSteps[step][3]);
        quiet(OutcomeTest::killLossGoalUnits);
        TurnAndAiTest.endTurnByMenu();
        waitState(41, 2000);
        press(FIRE);                                  // ignored while the camera pans
        waitUntil(() -> named.status == 70, 5000, "the named unit not destroyed");
        assertEquals(41, g.state);
        assertEquals(g.tileToPixelX(named.tileX), g.cursorX);
        assertEquals(g.tileToPixelY(named.tileY), g.cursorY);
        waitUntil(() -> textShown() == 140, 6000, "stage lost page");
        press(FIRE);
        waitState(39, 1000);
    }
}

/*
 * Plays one game from Pilot.newGame to the ending in one run, each block working on the stage the
 * previous exit led to. exit checks the stage number and that stepCount has reached stepLimit
 * before walking into the goal cell, so a stage whose steps were missed fails there rather than at
 * the goal. The ending reuses STATE_GAME_OVER with gameOver false and saves 7.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A new game played through its keys from stage 0 to the ending: talks, pick-ups, fights, the
 * building in stage 5, and each stage's exit once its story steps are done.
 */
public class PlaythroughTest {
	private static void exit(Pilot p, int stage) throws Exception {
		assertEquals(stage, Phone.num(p.map(), "stage"));
		assertTrue(p.map().stepCount >= Phone.num(p.map(), "stepLimit"));
		p.bump(Phone.num(p.map(), "goalCol"), Phone.num(p.map(), "goalRow"));
		Phone.frames(p.canvas, 3);
	}

	@Test
	public void newGamePlaysThroughEveryStageToTheEnding() throws Exception {
		Pilot p = Pilot.newGame();
		int ammo = Phone.num(p.screen, "ammo");
		p.talk(p.find(3));
		assertEquals(1, p.map().stepCount);
		assertEquals(ammo + 10, Phone.num(p.screen, "ammo"));
		p.fight();
		exit(p, 0);

		p.fight();
		assertEquals(1, p.map().stepCount);
		p.talk(p.find(3));
		p.fight();
		exit(p, 1);

		p.talk(p.find(3));
		p.fight();
		exit(p, 2);

		p.fight();
		p.talk(p.find(11));
		exit(p, 3);

		p.talk(p.find(3));
		p.fight();
		p.talk(p.find(3));
		p.fight();
		exit(p, 4);

		p.fight();
		assertEquals(0, p.map().stepCount);
		// (4, 8) is the house door, as in RulesTest; activeBuilding 0 shows the hero inside.
		p.bump(4, 8);
		assertEquals(0, p.map().activeBuilding);
		p.fight();
		p.bump(6, 8);
		p.talk(p.find(3));
		exit(p, 5);

		p.talk(p.find(13));
		exit(p, 6);

		assertEquals(GameScreen.STATE_GAME_OVER, p.state());
		assertFalse(p.screen.gameOver);
		assertEquals(19, Phone.num(p.map().dialog, "current"));
		assertEquals(7, new SaveData().getValue(0x40010000));
		for (int i = 0; i < 10 && p.game.state != GameController.STATE_MENU; i++) {
			p.press('5');
		}
		assertEquals(GameController.STATE_MENU, p.game.state);
	}
}

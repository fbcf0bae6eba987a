/*
 * Runs the game's front end and a few in-game cases through keys from a fresh title, reading state
 * by reflection. Cases in a stage start from Pilot.newGame and may jump with Pilot.stage; after a
 * quit or a death, continue brings back the values that stage started with. The pause menu, as
 * reached here, holds 0 resume, 1 sound and 2 quit, and up from 0 wraps to quit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
	private static final int LEVEL = 0x40010000;

	@Test
	public void newGameClearsTheSaveShowsTheStoryAndStartsStageZero() throws Exception {
		GameCanvas c = Phone.title();
		GameController g = Phone.game(c);
		g.saveData.setValue(4, LEVEL);
		g.saveData.save();
		Phone.press(c, '5');
		Phone.frames(c, 6);
		Phone.press(c, '5');
		assertEquals(GameController.STATE_STORY, g.state);
		// The 4 saved above is already gone while the story shows.
		assertEquals(0, new SaveData().getValue(LEVEL));
		Phone.press(c, Phone.SOFT2);
		Phone.frames(c, 4);
		assertEquals(GameController.STATE_GAME, g.state);
		assertEquals(GameScreen.STATE_INTRO, Phone.num(g.gameScreen, "state"));
		assertEquals(0, Phone.num(g.gameScreen.board, "stage"));
		assertEquals(100, g.gameScreen.health);
		assertEquals(10, Phone.num(g.gameScreen, "ammo"));
		assertEquals(2, Phone.num(g.gameScreen, "grenades"));
		assertEquals(17, Phone.num(g.gameScreen.board.dialog, "current"));
	}

	/** Whether any text (black) shows inside the story scroll's frame box. */
	private static boolean textInScrollBox() {
		int[] rgb = new int[156 * 150];
		// Scans a 156 × 150 area from x 10, y 35 for pure black pixels.
		Phone.screen.getRGB(rgb, 0, 156, 10, 35, 156, 150);
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == 0) return true;
		}
		return false;
	}

	@Test
	public void theStoryScrollEndsOnlyOnceItsLastLineHasLeftTheBox() throws Exception {
		GameCanvas c = Phone.title();
		GameController g = Phone.game(c);
		Phone.press(c, '5');
		Phone.frames(c, 6);
		Phone.press(c, '5');
		boolean shown = false;
		// Stops once the controller's nextState is STATE_LEVEL_START, at most 400 frames, noting
		// any text seen on the way.
		for (int i = 0; i < 400 && Phone.num(g, "nextState") != GameController.STATE_LEVEL_START; i++) {
			Phone.frame(c);
			shown |= textInScrollBox();
		}
		assertTrue(shown);
		assertFalse(textInScrollBox());
	}

	@Test
	public void continueStartsTheSavedStageWithTheSavedValues() throws Exception {
		Pilot p = Pilot.newGame().stage(3, 55, 7, 1);
		p.press(Phone.SOFT1);
		p.press(Phone.UP);
		p.press('5');
		assertEquals(GameController.STATE_MENU, p.game.state);
		p.continueGame();
		assertEquals(3, Phone.num(p.map(), "stage"));
		assertEquals(55, p.screen.health);
		assertEquals(7, Phone.num(p.screen, "ammo"));
		assertEquals(1, Phone.num(p.screen, "grenades"));
		assertEquals(3, new SaveData().getValue(LEVEL));
	}

	@Test
	public void pauseMenuContinuesTogglesSoundAndQuitsToTheMainMenu() throws Exception {
		Pilot p = Pilot.newGame();
		p.press(Phone.SOFT1);
		assertEquals(GameController.STATE_PAUSE, p.game.state);
		p.press('5');
		assertEquals(GameController.STATE_GAME, p.game.state);
		p.press(Phone.SOFT1);
		p.press('8');
		p.press(Phone.FIRE);
		assertEquals(0, MusicPlayer.volume);
		// '5' on the sound entry toggles it too, like FIRE.
		p.press('5');
		assertEquals(255, MusicPlayer.volume);
		p.press(Phone.DOWN);
		p.press('5');
		assertEquals(GameController.STATE_MENU, p.game.state);
	}

	@Test
	public void deathClosesTheScreenShowsGameOverAndContinueRetries() throws Exception {
		Pilot p = Pilot.newGame().stage(2, 4, 10, 2);
		// damage(2) is enough to end the game from 4 health.
		p.screen.damage(2);
		assertTrue(p.screen.gameOver);
		Phone.frames(p.canvas, 32);
		assertEquals(GameScreen.STATE_GAME_OVER, p.state());
		assertEquals(18, Phone.num(p.map().dialog, "current"));
		for (int i = 0; i < 10 && p.game.state != GameController.STATE_MENU; i++) {
			p.press('5');
		}
		assertEquals(GameController.STATE_MENU, p.game.state);
		Phone.frames(p.canvas, 6);
		p.continueGame();
		assertEquals(2, Phone.num(p.map(), "stage"));
		// Continue restores the stage's starting health, 4, not what was left after the hit.
		assertEquals(4, p.screen.health);
	}
}

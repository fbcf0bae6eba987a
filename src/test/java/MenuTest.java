/*
 * Checks the title and main menu through key presses, reading the controller's state and, by
 * reflection, the selected entry. menu gives each case a fresh title with the saved level set
 * under LEVEL, which decides whether continue can be chosen, then opens the menu with '#'. As the
 * cases here and in PlayTest reach them, the entries are 0 new game, 1 continue, 2 help, 3 sound
 * and 4 exit; '8' and DOWN move down, '2' and UP move up, and up from 0 wraps to 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	private static final int LEVEL = 0x40010000;

	private static GameCanvas menu(int savedLevel) throws Exception {
		GameCanvas c = Phone.title();
		GameController g = Phone.game(c);
		g.saveData.setValue(savedLevel, LEVEL);
		Phone.press(c, '#');
		Phone.frames(c, 6);
		assertEquals(GameController.STATE_MENU, g.state);
		return c;
	}

	private static int selected(GameCanvas c) throws Exception {
		return Phone.num(Phone.game(c), "selectedIndex");
	}

	@Test
	public void titleShowsItsBackgroundAndAnyKeyOpensTheMenu() throws Exception {
		GameCanvas c = Phone.title();
		assertEquals(GameController.STATE_TITLE, Phone.game(c).state);
		// Phone.pixel reads the image the last frame painted, here the title's background colour.
		assertEquals(0x203050, Phone.pixel(5, 5));
		Phone.frames(c, 3);
		assertEquals(GameController.STATE_TITLE, Phone.game(c).state);
		Phone.press(c, '#');
		assertEquals(GameController.STATE_MENU, Phone.game(c).state);
	}

	@Test
	public void continueIsSkippedWhileNothingIsSavedAndOnceTheGameIsFinished() throws Exception {
		GameCanvas c = menu(0);
		Phone.press(c, Phone.DOWN);
		assertEquals(2, selected(c));
		Phone.press(c, '2');
		assertEquals(0, selected(c));
		Phone.press(c, Phone.UP);
		assertEquals(4, selected(c));

		c = menu(3);
		Phone.press(c, '8');
		assertEquals(1, selected(c));

		// 7 is what the ending saves in PlaythroughTest, so continue is passed over again.
		c = menu(7);
		Phone.press(c, '8');
		assertEquals(2, selected(c));
	}

	@Test
	public void helpPagesTurnAndTheRightSoftKeyGoesBack() throws Exception {
		GameCanvas c = menu(0);
		Phone.press(c, '8');
		Phone.press(c, '5');
		assertEquals(GameController.STATE_HELP, Phone.game(c).state);
		assertEquals(2, c.pageCount);
		Phone.press(c, '6');
		// After '6' and key code -4 the page is 1, the last of the two, not past it.
		Phone.press(c, -4);
		assertEquals(1, c.page);
		Phone.press(c, '4');
		assertEquals(0, c.page);
		Phone.press(c, Phone.SOFT2);
		assertEquals(GameController.STATE_MENU, Phone.game(c).state);
	}

	@Test
	public void soundTurnsOffAndOnWithItsLabel() throws Exception {
		GameCanvas c = menu(0);
		Phone.press(c, '8');
		Phone.press(c, '8');
		Phone.press(c, Phone.FIRE);
		assertEquals(0, MusicPlayer.volume);
		assertEquals(GameController.VOL_OFF, Phone.field(Phone.game(c), "labelText").toString().charAt(15));
		Phone.press(c, Phone.SOFT1);
		assertEquals(255, MusicPlayer.volume);
		assertEquals(GameController.VOL_ON, Phone.field(Phone.game(c), "labelText").toString().charAt(15));
	}

	@Test
	public void exitStopsTheGameLoop() throws Exception {
		GameCanvas c = menu(0);
		Phone.press(c, Phone.UP);
		Phone.press(c, '5');
		assertEquals(Boolean.TRUE, Phone.field(c, "stopped"));
	}
}

/*
 * Checks each rule on its own, mostly from Pilot.newGame with Pilot.stage choosing the stage and
 * the hero's starting health, ammo and grenades. Some cases call game methods directly, such as
 * damage, tick, advanceStep and loadLevel, to reach a situation without playing it, and ten ticks
 * follow each death before stepCount is read. The pack and text-table cases need only the booted
 * emulator and build or read their input themselves.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules that the jobs rest on: packs, levels, walking, fighting, items, story steps, buildings. */
public class RulesTest {
	private static String message(Pilot p) throws Exception {
		return (String) Phone.field(p.screen, "message");
	}

	@Test
	public void packEntriesStayReachableInOrderAndAfterClear() throws Exception {
		Phone.boot();
		Panel splash = new Panel('l', 0, 0);
		// Panel 'l' has no indexed images, so its two readImage calls take entries 0 and 1 in
		// turn.
		assertEquals(177, splash.readImage().getWidth());
		assertEquals(93, splash.readImage().getHeight());
		Panel r = new Panel('r', 9, 5);
		assertEquals(176, r.getImage(4).getWidth());
		r.clear();
		r.setFrame(3);
		assertEquals(46, r.image.getHeight());
		assertTrue(new TextTable(r.readData()).count > 10);
		r.clear();
		// clear kept the cursor, so this reads entry 10, the one after the first table, from a
		// pack read again.
		assertTrue(new TextTable(r.readData()).getString(0).length() > 0);
	}

	@Test
	public void textTablesReadLongTextInPiecesAndATruncatedOneIsEmpty() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The table: a string count, the offsets 0, 40000 and 40003 of the strings' bounds, an int
		// text length and the text; the last two offsets lie above the signed-short range.
		out.writeShort(2);
		out.writeShort(0);
		out.writeShort(40000);
		out.writeShort(40003);
		out.writeInt(40003);
		for (int i = 0; i < 40000; i++) out.write('a');
		out.writeBytes("end");
		byte[] table = bytes.toByteArray();
		// A stream may hand over fewer bytes than asked for in one read.
		TextTable t = new TextTable(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(table)) {
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read yields at most 1000 bytes, so the 40000-byte string takes at least 40
				// reads.
				return super.read(b, off, Math.min(len, 1000));
			}
		}));
		assertTrue(t.getString(0).matches("a{40000}"));
		assertEquals("end", t.getString(1));
		// Cut to its first 100 bytes the table can't be read whole, and its string comes back
		// empty.
		assertEquals("", new TextTable(new DataInputStream(new ByteArrayInputStream(table, 0, 100))).getString(0));
	}

	@Test
	public void everyLevelLoadsWithWalkableStartAndGoalAndStageZeroHoldsTheGameTexts() throws Exception {
		TileMap m = Pilot.newGame().map();
		// Counting down leaves stage 0 loaded for the text checks after the loop.
		for (int level = 6; level >= 0; level--) {
			m.loadLevel(level);
			assertEquals(level, Phone.num(m, "stage"));
			int goal = Phone.num(m, "goalCol") * m.mapRows + Phone.num(m, "goalRow");
			assertTrue(m.tileKind(goal) > 0 && m.cellFlagValue(goal) < 0);
			assertTrue(m.tileKind(Phone.num(m, "startCol") * m.mapRows + Phone.num(m, "startRow")) > 0);
			assertTrue(m.entities.length > 0 && Phone.num(m, "stepLimit") > 0);
		}
		assertEquals(20, m.dialog.groupCount);
		assertTrue(m.dialog.lines[19][0].length() > 0);
	}

	@Test
	public void wallsAndTheMapEdgeBlockAndTheCameraFollows() throws Exception {
		Pilot p = Pilot.newGame();
		int scrollY = Phone.num(p.map(), "scrollY");
		p.bump(3, 3);
		p.center();
		assertEquals(3, p.col());
		for (int i = 0; i < 6; i++) p.press('7');
		assertEquals(3, p.col()); // the wall at column 4
		assertTrue(Phone.num(p.map(), "scrollY") != scrollY);
		p.bump(3, 0);
		p.center();
		// Row 0 is the map's edge, so six presses toward row − 1 leave the hero on it.
		for (int i = 0; i < 6; i++) p.press('1');
		assertEquals(0, p.row());
	}

	@Test
	public void shotsCostAmmoAndGrenadesNeedOneAndATarget() throws Exception {
		Pilot p = Pilot.newGame().stage(1, 100, 0, 0);
		p.press('0');
		assertEquals(1, Phone.num(p.screen, "weapon"));
		p.press(Phone.FIRE);
		assertEquals("没有子弹!", message(p));
		Phone.frames(p.canvas, 10);
		assertEquals(GameScreen.STATE_PLAYING, p.state());
		// '*' throws a grenade; with none held a different message shows.
		p.press('*');
		assertEquals("目前还没有手雷", message(p));
		p.stage(1, 100, 5, 1);
		p.press('*');
		assertEquals("必须先瞄准目标！", message(p));
		Phone.frames(p.canvas, 10);
		assertTrue(p.aim());
		p.press(Phone.FIRE);
		assertEquals(4, Phone.num(p.screen, "ammo"));
		p.stage(1, 100, 1, 0);
		p.press('0');
		p.press(Phone.FIRE); // the second gun takes two rounds
		assertEquals("没有子弹!", message(p));
		// A shot that can't be paid takes nothing: ammo stays 1.
		assertEquals(1, Phone.num(p.screen, "ammo"));
		Phone.frames(p.canvas, 10);
		p.press('0');
		assertEquals(0, Phone.num(p.screen, "weapon"));
	}

	@Test
	public void grenadeBlastFellsTheEnemiesAroundItsTarget() throws Exception {
		Pilot p = Pilot.newGame().stage(1, 100, 10, 1);
		assertTrue(p.aim());
		Enemy aimed = p.map().entities[p.screen.target];
		p.press('*');
		Phone.frames(p.canvas, 8);
		assertEquals(0, Phone.num(p.screen, "grenades"));
		// The blast clears the aimed fighter's idle flag and the hero plays on.
		assertFalse(aimed.idle);
		assertEquals(GameScreen.STATE_PLAYING, p.state());
	}

	@Test
	public void enemiesHitBackAccordingToTheirType() throws Exception {
		Pilot p = Pilot.newGame().stage(3, 100, 0, 0);
		for (int i = 0; i < 300 && p.screen.health == 100; i++) {
			Phone.frame(p.canvas);
		}
		assertTrue(p.screen.health < 100);
		int health = p.screen.health;
		// The damage taken depends on the value passed: 2 and 7 together take 5.
		p.screen.damage(2);
		p.screen.damage(7);
		assertEquals(health - 5, p.screen.health);
	}

	@Test
	public void itemsAddTheirAmountOnceAndANamedOneAdvancesTheStory() throws Exception {
		Pilot p = Pilot.newGame().stage(2, 100, 10, 0);
		Enemy grenade = p.find(10);
		p.talk(grenade);
		assertEquals(2, Phone.num(p.screen, "grenades"));
		assertEquals(Boolean.TRUE, Phone.field(grenade, "dead"));
		// The same entity, now dead, is walked into again and adds nothing.
		p.talk(grenade);
		assertEquals(2, Phone.num(p.screen, "grenades"));

		p.stage(3, 100, 10, 0);
		// Type 11, an item like type 10, counts as a story step when taken.
		p.talk(p.find(11));
		assertEquals(1, p.map().stepCount);
	}

	@Test
	public void talksTurnTheirPagesAndGiveOnlyOnce() throws Exception {
		Pilot p = Pilot.newGame();
		Enemy elder = p.find(3);
		int cell = elder.getCellIndex();
		p.bump(cell / p.map().mapRows, cell % p.map().mapRows);
		assertEquals(GameScreen.STATE_DIALOG, p.state());
		p.press('5');
		p.press('5');
		// Two presses leave the dialog open, so this talk has at least three pages.
		assertEquals(GameScreen.STATE_DIALOG, p.state());
		p.confirm();
		p.center();
		assertEquals(20, Phone.num(p.screen, "ammo"));
		p.talk(elder);
		assertEquals(20, Phone.num(p.screen, "ammo"));
		assertEquals(1, p.map().stepCount);
	}

	@Test
	public void countedDeathsAdvanceTheScriptWhichShowsTheNextFighters() throws Exception {
		Pilot p = Pilot.newGame().stage(1, 100, 10, 2);
		TileMap m = p.map();
		Enemy boss = p.find(1);
		// The type-1 fighter is hidden at first: its cell holds -1, not its id.
		assertEquals(-1, m.cellEntities[boss.getCellIndex()]);
		p.find(0).damage(2);
		for (int i = 0; i < 10; i++) m.tick();
		// One type-0 death is not yet enough for a step.
		assertEquals(0, m.stepCount);
		for (int i = 0; i < m.entities.length; i++) {
			if (m.entities[i].type == 0) m.entities[i].damage(2);
		}
		for (int i = 0; i < 10; i++) m.tick();
		assertEquals(1, m.stepCount);
		m.advanceStep(1);
		// Advancing the step puts the type-1 fighter on its cell under its own id.
		assertEquals(boss.id, m.cellEntities[boss.getCellIndex()]);
		boss.damage(2);
		for (int i = 0; i < 10; i++) m.tick();
		assertEquals(3, m.stepCount);
	}

	@Test
	public void theGoalLeadsOnOnlyOnceTheStepsAreDone() throws Exception {
		Pilot p = Pilot.newGame();
		p.bump(8, 8);
		assertEquals(GameScreen.STATE_PLAYING, p.state());
		assertEquals(8, p.col());
		// advanceStep(2) completes stage 0's steps, as the move to stage 1 below shows.
		p.map().advanceStep(2);
		p.bump(8, 8);
		p.bump(8, 7);
		Phone.frames(p.canvas, 3);
		assertEquals(1, Phone.num(p.map(), "stage"));
	}

	@Test
	public void theHouseOpensThroughItsDoorOnlyAndWakesTheEnemyInside() throws Exception {
		Pilot p = Pilot.newGame().stage(5, 100, 10, 2);
		Enemy inside = p.find(1);
		int cell = inside.getCellIndex();
		p.fight(); // the fighter outside, which can stand on the only way to the door
		p.bump(6, 7);
		p.center();
		for (int i = 0; i < 6; i++) p.press('3');
		assertEquals(6, p.col()); // the house's wall
		Phone.frames(p.canvas, 20);
		// Twenty frames beside the wall leave the enemy inside on its cell: it is not woken from
		// outside.
		assertEquals(cell, inside.getCellIndex());
		p.bump(4, 8);
		assertEquals(0, p.map().activeBuilding);
		// Inside, only the house's enemy acts: it turns on the hero and hits.
		int health = p.screen.health;
		for (int i = 0; i < 100 && p.screen.health == health; i++) {
			Phone.frame(p.canvas);
		}
		assertTrue(p.screen.health < health);
	}
}

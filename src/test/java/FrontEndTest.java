/*
 * Each test starts the MIDlet afresh through Phone, presses keys as a player would and waits on
 * the canvas's state and menuId fields, reading menu rows and texts back from the loaded tables;
 * two tests carry the record store into a second run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

/** The jobs around the main menu, each run through the MIDlet in MicroEmulator with a player's keys. */
public class FrontEndTest {

    @Test
    public void startShowsTwoSplashTextsThenTheLanguageMenu() throws Exception {
        Phone.start(null);
        // Text 5 is up once start returns at state 1; state 2 brings text 6, then the language
        // menu, menu 6.
        assertEquals("Iso Stealth\n\nan isometric stealth game", Phone.text(5));
        Phone.waitFor("state", 2);
        assertEquals("for MIDP 2.0 phones", Phone.text(6));
        Phone.waitFor("menuId", 6);
        Phone.waitFor("state", 4);
        String[] items = new String[5];
        for (int i = 0; i < 5; i++) {
            items[i] = Phone.item(i);
        }
        assertArrayEquals(new String[]{"English", "Français", "Italiano", "Deutsch", "Español"}, items);
    }

    @Test
    public void eachLanguageShowsTheTitleAndMainMenuInThatLanguage() throws Exception {
        String[][] expected = {
            {"Press a key", "New game", "Instructions", "Options", "About", "Exit"},
            {"Appuyez sur une touche", "Nouvelle partie", "Mode d'emploi", "Options", "À propos", "Quitter"},
            {"Premi un tasto", "Nuova partita", "Istruzioni", "Opzioni", "Informazioni", "Esci"},
            {"Taste drücken", "Neues Spiel", "Anleitung", "Optionen", "Über", "Beenden"},
            {"Pulsa una tecla", "Nueva partida", "Instrucciones", "Opciones", "Acerca de", "Salir"}};
        // A new start for each language, moving down from row 0 as many rows as its index.
        for (int lang = 0; lang < 5; lang++) {
            Phone.start(null);
            Phone.waitFor("menuId", 6);
            Phone.waitFor("state", 4);
            for (int i = 0; i < lang; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.SELECT);
            // Text 47 is already in the chosen language when select is taken.
            assertEquals(expected[lang][0], Phone.text(47));
            Phone.waitFor("menuId", 0);
            Phone.waitFor("state", 4);
            for (int row = 0; row < 5; row++) {
                assertEquals(expected[lang][row + 1], Phone.item(row));
            }
            // Title text 26 stays the same in every language.
            assertEquals("ISO STEALTH", Phone.text(26));
        }
    }

    @Test
    public void instructionsTurnPagesAndGoBack() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        // Row 1 opens the paged instructions in state 7.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor("state", 7);
        assertEquals("Instructions", Phone.text(Phone.getInt("titleIndex")));
        assertTrue("several pages", Phone.getInt("pageCount") >= 2);
        Phone.press(Phone.DOWN);
        Phone.waitFor("currentPage", 1);
        // Down to page 2 and up again ends back on page 1.
        Phone.press(Phone.DOWN, Phone.UP);
        Phone.waitFor("currentPage", 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 4);
        assertEquals(0, Phone.getInt("menuId"));
    }

    @Test
    public void optionsFlipTheSoundAndResetTheProgress() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        // Options is row 2; in menu 1, row 1 flips the sound and row 2 opens the reset question,
        // menu 3.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitFor("menuId", 1);
        assertEquals("Sound: on", Phone.item(1));
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("Sound: off", Phone.item(1));
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor("menuId", 3);
        assertEquals("Reset progress", Phone.text(Phone.getInt("titleIndex")));
        assertEquals("Yes", Phone.item(0));
        assertEquals("No", Phone.item(1));
        Phone.press(Phone.SELECT);                               // "no" is chosen first
        Phone.waitFor("menuId", 1);
        // After no the selection is still on the reset row, so select reopens it and up moves to
        // yes.
        Phone.press(Phone.SELECT, Phone.UP, Phone.SELECT);       // reset, yes
        Phone.waitFor("menuId", 0);
        assertEquals("New game", Phone.item(0));

        Phone.exitAndRestart();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitFor("menuId", 1);
        // The sound flag outlives both the reset and the restart.
        assertEquals("Sound: off", Phone.item(1));
    }

    @Test
    public void aboutShowsTheTextAndTheVersion() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        // Up from row 0 wraps to Exit, row 4; a second up reaches About, row 3, shown in state 20.
        Phone.press(Phone.UP, Phone.UP, Phone.SELECT);
        Phone.waitFor("state", 20);
        byte[] shown = (byte[]) Phone.get("composedText");
        String about = Phone.decode(shown, 0, shown.length);
        assertTrue(about, about.startsWith("ISO STEALTH\n\nAn isometric stealth game"));
        // The version line comes from game.jad's MIDlet-Version property.
        assertTrue(about, about.endsWith("Version " + MIDletBridge.getAppProperty("MIDlet-Version")));
        assertEquals("1.0.0", MIDletBridge.getAppProperty("MIDlet-Version"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 4);
    }

    @Test
    public void exitAsksAndYesSavesAndEndsTheMidlet() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor("menuId", 2);
        // The exit question opens on no, row 1, and after no the main menu's selection is back on
        // Exit, row 4.
        assertEquals(1, Phone.getInt("menuSelection"));
        Phone.press(Phone.SELECT);                               // no
        Phone.waitFor("menuId", 0);
        assertEquals(4, Phone.getInt("menuSelection"));
        Object game = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.SELECT, Phone.UP, Phone.SELECT);       // exit, yes
        // Time for the MIDlet to end; saveProgress in destroyApp leaves one record.
        Thread.sleep(300);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void progressIsKeptAcrossARestart() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        assertEquals("New game", Phone.item(0));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);   // sound off
        // Taken before exit so the next start reads what this run saves.
        RecordStoreManager store = Phone.store();
        Phone.press(Phone.UP, Phone.SELECT);                                            // back
        // Back from options the selection stays on Options, so two downs reach Exit.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);      // exit, yes
        Phone.start(store);
        Phone.chooseLanguage(0);
        // Saved progress turns the first row into Continue, and the sound comes back off.
        assertEquals("Continue", Phone.item(0));
        assertFalse((Boolean) Phone.get("soundOn"));
    }
}

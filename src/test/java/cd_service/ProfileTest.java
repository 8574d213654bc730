/*
 * Tests of the account profile form (Settings2), the avatar form, the options form (StringUtil)
 * and the account store, all against user 1001 in the stub world. alice() reads that user's
 * record, openProfile() drives the main menu to the shared profile form, and bobsViewOfAlice()
 * logs in as user 1002 and collects the rows shown for user 1001. A test edits a form, saves it,
 * then checks the world's record. It next builds a fresh form and calls its load method to act as
 * a restart. At the end it puts back the text, avatar, privacy and options it changed and logs in
 * again, so later tests find the state they expect.
 */
package cd_service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import cd_stub.World;

public class ProfileTest {
    static final String ALICE = "79001112233", BOB = "79002223344";

    static World.User alice() {
        // The world's users map is keyed by Long, hence 1001L.
        return Emulator.server.getWorld().users.get(1001L);
    }

    static Settings2 openProfile() throws Exception {
        Emulator.home();
        Emulator.row("Account settings");
        // The profile form is a shared single instance, and the same one is returned once it is
        // shown.
        Emulator.waitFor(() -> Emulator.current() == CDService.profileForm);
        return CDService.profileForm;
    }

    /** Bob opens Alice in his contact list (mode 7) and gets the rows of her profile. */
    static String bobsViewOfAlice() throws Exception {
        Emulator.login(BOB, "bob2");
        Emulator.row("Contacts");
        Emulator.row("Alice");
        Emulator.waitFor(() -> CDService.mainScreen.screenMode == 7 && CDService.mainScreen.contact.id == 1001);
        // Each row ends in "\n", so callers can match a whole row such as "City: Tver\n" and not a
        // prefix of a longer one.
        String rows = "";
        for (int i = 0; i < CDService.mainScreen.menuItems.size(); i++)
            rows += ((ListItem) CDService.mainScreen.menuItems.elementAt(i)).text + "\n";
        return rows;
    }

    @Test
    public void profileFromLoginIsEditedSavedAndSentAndOthersSeeIt() throws Exception {
        Emulator.login(ALICE, "alice1");
        // The text map is copied before editing, so putAll can restore every changed entry at the
        // end.
        Map<Integer, String> old = new HashMap<>(alice().text);
        Settings2 p = openProfile();
        assertEquals(alice().get(14), p.cityField.getString()); // from the login's type 11
        assertEquals("Alice", p.screenNameField.getString());
        p.cityField.setString("Tver");
        p.hobbiesField.setString("kites");
        Emulator.command("Save");
        Emulator.waitFor(() -> Emulator.current() == CDService.mainScreen);
        // Saving while online writes the city into text key 14 and the hobbies into key 20 of the
        // world record.
        assertEquals("Tver", alice().get(14));
        assertEquals("kites", alice().get(20));
        // A fresh Settings2 has only stored data to load, so the city it shows proves the save
        // reached local storage.
        Settings2 restarted = new Settings2();
        restarted.loadProfile();
        assertEquals("Tver", restarted.cityField.getString());

        String rows = bobsViewOfAlice();
        assertTrue(rows, rows.contains("City: Tver\n") && rows.contains("Hobbies: kites\n"));
        Emulator.home();
        Emulator.login(ALICE, "alice1");
        // After a new login the shared form shows the hobbies again, filled from the server's
        // profile.
        assertEquals("kites", CDService.profileForm.hobbiesField.getString());

        // offline Save keeps the profile locally and sends nothing
        Emulator.row("Disconnect");
        openProfile().cityField.setString("Pskov");
        Emulator.command("Save");
        Emulator.waitFor(() -> Emulator.current() == CDService.mainScreen);
        // While disconnected the world keeps "Tver", but the local store holds "Pskov".
        assertEquals("Tver", alice().get(14));
        restarted.loadProfile();
        assertEquals("Pskov", restarted.cityField.getString());

        alice().text.putAll(old);
        Emulator.login(ALICE, "alice1");
        Emulator.home();
    }

    @Test
    public void avatarFromAFileIsSentAndShownToOthersAndTheCameraEndsInAnAlert() throws Exception {
        Emulator.login(ALICE, "alice1");
        byte[] oldAvatar = alice().avatar;
        // The picture is written under the emulator's "c/" root, where the "From file" browser
        // looks.
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/cdavatar.png");
        file.getParentFile().mkdirs();
        byte[] png = World.png(20, 30, 0x2080C0);
        Files.write(file.toPath(), png);
        openProfile();
        Emulator.command("Change avatar");
        Emulator.waitFor(() -> Emulator.current() instanceof AvatarForm);
        AvatarForm form = (AvatarForm) Emulator.current();
        assertEquals(32, form.avatarItem.getImage().getWidth()); // the own avatar from the login

        // MicroEmulator has no camera
        Emulator.command("Take photo");
        Emulator.waitFor(() -> Emulator.current() instanceof CameraCanvas);
        // The second "Take photo" on the camera canvas is the one that ends in the alert checked
        // below.
        Emulator.command("Take photo");
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        Thread.sleep(500); // the alert stays until it is dismissed
        assertEquals("Could not take a photo.", ((Alert) Emulator.current()).getString());
        // show() returns straight to the avatar form; the alert is never dismissed by command.
        MenuCanvas.show(form);
        Emulator.waitFor(() -> Emulator.current() == form);

        Emulator.command("From file");
        Emulator.waitFor(() -> Emulator.current() instanceof List);
        Emulator.command("c/");
        Emulator.waitFor(() -> "c/".equals(Emulator.current().getTitle()));
        Emulator.command("cdavatar.png");
        Emulator.waitFor(() -> Emulator.current() == form);
        // The chosen picture is 20x30, so the form's image is now 30 high.
        assertEquals(30, form.avatarItem.getImage().getHeight());
        Emulator.command("Send avatar");
        Emulator.waitFor(() -> Emulator.current() == CDService.profileForm);
        // The world stores the file's exact bytes as user 1001's avatar.
        assertArrayEquals(png, alice().avatar);
        Emulator.command("Cancel");

        bobsViewOfAlice();
        // The other user's client shows the new avatar both on the contact and as the icon of the
        // first profile row.
        assertEquals(30, CDService.mainScreen.contact.avatar.getHeight());
        assertEquals(30, ((ListItem) CDService.mainScreen.menuItems.elementAt(0)).icon.getHeight());
        file.delete();
        alice().avatar = oldAvatar;
        Emulator.home();
        Emulator.login(ALICE, "alice1");
    }

    @Test
    public void optionsAreUsedAndReadBackAfterARestart() throws Exception {
        Emulator.login(ALICE, "alice1");
        StringUtil o = CDService.options;
        Emulator.home();
        Emulator.row("Options");
        Emulator.waitFor(() -> Emulator.current() == o);
        // Flipping all eight boxes makes the saved state differ from the found state, whatever
        // that was.
        toggle(o);
        // The found count choice and volume are kept so that the cleanup can restore them.
        int count = o.msgCountChoice.getSelectedIndex(), volume = o.volumeGauge.getValue();
        o.msgCountChoice.setSelectedIndex(1, true);
        o.volumeGauge.setValue(7);
        // Traffic is set to a known amount, which must come back after the restart below.
        CDService.trafficBytes = 5000000;
        Emulator.command("Save");
        Emulator.waitFor(() -> Emulator.current() == CDService.mainScreen);
        // the main screen shows the traffic while the statistics option is on
        assertEquals(o.statChoice.isSelected(0), Emulator.rowIndex("Traffic") >= 0);
        // Count choice index 1 gives a page size of 15.
        assertEquals(15, ChatEngine.pageSize);
        // Volume 7 on the gauge becomes ring level 70 on both ring players.
        assertEquals(70, CDService.mainScreen.ringVolume.getLevel());
        assertEquals(70, CDService.mainScreen.ringVolumeAlt.getLevel());

        // a restart: a fresh form reads every choice back
        ChatEngine.pageSize = 10;
        CDService.mainScreen.ringVolume.setLevel(100);
        CDService.mainScreen.ringVolumeAlt.setLevel(100);
        CDService.trafficBytes = 0;
        StringUtil fresh = new StringUtil();
        fresh.loadSettings();
        // Each of the eight boxes in the fresh form matches the form that was saved.
        assertArrayEquals(state(o), state(fresh));
        assertEquals(1, fresh.msgCountChoice.getSelectedIndex());
        assertEquals(7, fresh.volumeGauge.getValue());
        assertEquals(70, CDService.mainScreen.ringVolume.getLevel());
        assertEquals(70, CDService.mainScreen.ringVolumeAlt.getLevel());
        // Traffic was zeroed before loading, so at least 5000000 means the saved amount was read
        // back.
        assertTrue(CDService.trafficBytes >= 5000000);

        // the message lists use the page size
        World w = Emulator.server.getWorld();
        World.Folder f;
        synchronized (w) {
            // Sixteen mails in one folder are one more than the page size, so they fill two pages.
            f = w.addFolder(1001, World.PRIVATE, "Pages");
            for (int i = 0; i < 16; i++) {
                World.Mail m = new World.Mail();
                m.subject = "page " + i;
                w.store(m, f, 0);
            }
        }
        // Creating the ServerTask starts the folder request; the test keeps no reference and waits
        // for mode 9.
        new ServerTask(true, 8, f.id, "", null, 0, 0, null);
        Emulator.waitFor(() -> CDService.mainScreen.screenMode == 9);
        // 16 mails at 15 per page: the first page has 15 rows, and RIGHT moves to offset 15 with 1
        // row left.
        assertEquals(15, CDService.mainScreen.pageRows.size());
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor(() -> CDService.mainScreen.pageOffset == 15);
        assertEquals(1, CDService.mainScreen.pageRows.size());
        synchronized (w) {
            // The folder and its mails are removed from the world so that later folder tests don't
            // see them.
            w.mails.values().removeIf(m -> m.folderId == f.id);
            w.folders.remove(f.id);
        }

        // back to the options the test found
        toggle(o);
        o.msgCountChoice.setSelectedIndex(count, true);
        o.volumeGauge.setValue(volume);
        // Saving and then loading puts the restored options in both the store and the form.
        o.saveSettings();
        o.loadSettings();
        Emulator.home();
        assertEquals(o.statChoice.isSelected(0), Emulator.rowIndex("Traffic") >= 0);
    }

    static ChoiceGroup[] boxes(StringUtil o) {
        // The order is fixed, and state() and toggle() index into it, so it must hold exactly
        // eight boxes.
        return new ChoiceGroup[] {o.soundChoice, o.vibrationChoice, o.savePassChoice,
            o.deleteChoice, o.imageChoice, o.warnChoice, o.greenChoice, o.statChoice};
    }

    static boolean[] state(StringUtil o) {
        // A snapshot of each box's first item, taken for comparing two forms box by box.
        boolean[] on = new boolean[8];
        for (int i = 0; i < on.length; i++) on[i] = boxes(o)[i].isSelected(0);
        return on;
    }

    /** Turns every on/off option over. */
    static void toggle(StringUtil o) {
        // Each box's first item is set to the opposite of its current state.
        for (int i = 0; i < 8; i++) boxes(o)[i].setSelectedIndex(0, !boxes(o)[i].isSelected(0));
    }

    @Test
    public void passwordIsLeftOutAtExitWhenTheOptionsSaySo() throws Exception {
        Emulator.login(ALICE, "alice1");
        StringUtil o = CDService.options;
        for (int i = 0; i < 2; i++) {
            // The first pass selects the don't-save-password box, and the second clears it.
            boolean dont = i == 0;
            o.savePassChoice.setSelectedIndex(0, dont);
            // what CDService.shutdown saves, then what the next start reads
            o.saveSettings();
            CDService.profileForm.saveProfile();
            CDService.saveAccountPrefs();
            // loadAccount returns true when the box was on. The phone is read back in both passes,
            // but the password is empty only in the first.
            assertEquals(dont, CDService.app.loadAccount());
            assertEquals(ALICE, ChatEngine.loginName);
            assertEquals(dont ? "" : "alice1", ChatEngine.getPassword());
            // The engine's password is restored before the next pass, since the first pass left it
            // empty.
            ChatEngine.setPassword("alice1");
        }
        // The form is reloaded from the settings the last pass saved.
        o.loadSettings();
    }

    static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() drops the time fields, so only the date is set; month is 1-based here and
        // converted to Calendar's 0-based field.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    @Test
    public void dateFormatAccountRecordOrderAndProfileOptionBits() throws Exception {
        // D.M.YYYY with two-digit day and month; a year after 2010 is written 100 years earlier
        assertEquals("05.03.1990", ChatEngine.formatDate(date(1990, 3, 5)));
        assertEquals("12.11.2010", ChatEngine.formatDate(date(2010, 11, 12)));
        assertEquals("01.01.1915", ChatEngine.formatDate(date(2015, 1, 1)));
        // A null date is written as an empty string.
        assertEquals("", ChatEngine.formatDate(null));
        // Single-digit day and month parse, and are then written back padded to two digits.
        assertEquals("05.03.1990", ChatEngine.formatDate(ChatEngine.parseDate("5.3.1990")));

        // the six option boxes are bits 1 to 0x20, sent in record 24 and read from the profile
        Emulator.login(ALICE, "alice1");
        Settings2 p = CDService.profileForm;
        int privacy = alice().privacy;
        Map<Integer, String> old = new HashMap<>(alice().text);
        // Box i stands for bit 1 << i, from hideMe at bit 1 to dontInform at bit 0x20.
        ChoiceGroup[] bits = {p.hideMeGroup, p.publicManGroup, p.eatMeatGroup, p.massMsgGroup,
            p.hideContactsGroup, p.dontInformGroup};
        // 0x2A is binary 101010, so boxes 1, 3 and 5 are selected and Save must send exactly 0x2A.
        for (int i = 0; i < 6; i++) bits[i].setSelectedIndex(0, (0x2A & 1 << i) != 0);
        openProfile();
        Emulator.command("Save");
        Emulator.waitFor(() -> alice().privacy == 0x2A);
        alice().privacy = privacy;
        alice().text.putAll(old);
        // 0x15 is binary 010101, so after updateProfileForm boxes 0, 2 and 4 are on and their
        // flags are 1.
        ChatEngine.currentUser.privacyFlags = 0x15;
        ChatEngine.updateProfileForm();
        int[] flags = {p.hideMeFlag, p.publicManFlag, p.eatMeatFlag, p.massMsgFlag, p.hideContactsFlag, p.dontInformFlag};
        for (int i = 0; i < 6; i++) {
            assertEquals(i % 2 == 0, bits[i].isSelected(0));
            assertEquals(i % 2 == 0 ? 1 : 0, flags[i]);
        }

        // the account store: every field Settings2 keeps comes back in a fresh form; records 2 and
        // 3 are the phone and password that the next start's loadAccount reads
        for (int i = 0; i < 11; i++) kept(p)[i].setString(i == 4 ? "4" + i : "f" + i);
        p.sexGroup.setSelectedIndex(1, true);
        p.birthDateField.setDate(date(1980, 6, 7));
        p.saveProfile();
        Settings2 fresh = new Settings2();
        fresh.loadProfile();
        // Each of the eleven fields reads back equal in a fresh form.
        for (int i = 0; i < 11; i++) assertEquals(kept(p)[i].getString(), kept(fresh)[i].getString());
        assertEquals(1, fresh.sexGroup.getSelectedIndex());
        assertEquals("07.06.1980", ChatEngine.formatDate(fresh.birthDateField.getDate()));
        for (int i = 0; i < 6; i++) assertEquals(i % 2 == 0, new ChoiceGroup[] {fresh.hideMeGroup,
            fresh.publicManGroup, fresh.eatMeatGroup, fresh.massMsgGroup, fresh.hideContactsGroup,
            fresh.dontInformGroup}[i].isSelected(0));
        // memInfoItem's text also reads back equal in the fresh form.
        assertEquals(p.memInfoItem.getText(), fresh.memInfoItem.getText());
        assertFalse(CDService.app.loadAccount());
        assertEquals(ALICE, ChatEngine.loginName);
        assertEquals("alice1", ChatEngine.getPassword());

        // Privacy is put back in the engine and the form, since the test set it to 0x15.
        ChatEngine.currentUser.privacyFlags = privacy;
        ChatEngine.updateProfileForm();
        Emulator.home();
    }

    static TextField[] kept(Settings2 p) {
        // The eleven text fields that saveProfile stores; their order is the index used by the
        // loops of 11.
        return new TextField[] {p.screenNameField, p.nameField, p.lastNameField, p.emailField, p.icqField,
            p.siteField, p.faxField, p.phone2Field, p.addTextField, p.cityField, p.positionField};
    }
}

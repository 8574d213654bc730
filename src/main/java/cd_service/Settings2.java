/*
 * Edits the account profile. The public fields hold the profile values. loadProfile fills those
 * fields from the ACCREC_STORE record store and then loadFromData copies them into the form
 * controls. saveProfile does the reverse: it rewrites the whole store from the controls in a fixed
 * record order and then reloads. OK goes through submitProfile, which starts ServerTask 5 when
 * connected and otherwise returns to previousScreen and saves locally. The SCREEN command starts
 * ServerTask 4 with a new AvatarForm and requires a connection.
 */
package cd_service;

import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class Settings2 extends Form implements CommandListener {
  /**
   * Stored as records 14 and 15. memInfoItem shows the two as "messageCount/friendCount", so 12
   * and 3 display "12/3". The form never edits them.
   */
  public long messageCount = 0;
  public long friendCount = 0;
  public Displayable previousScreen;
  TextField screenNameField;
  DateField birthDateField;
  TextField nameField;
  ChoiceGroup sexGroup;
  ChoiceGroup hideMeGroup;
  ChoiceGroup publicManGroup;
  ChoiceGroup eatMeatGroup;
  ChoiceGroup massMsgGroup;
  ChoiceGroup hideContactsGroup;
  ChoiceGroup dontInformGroup;
  TextField lastNameField;
  TextField emailField;
  TextField icqField;
  TextField siteField;
  TextField faxField;
  TextField phone2Field;
  TextField addTextField;
  TextField cityField;
  TextField positionField;
  TextField countryField, regionField, hobbiesField, statusTextField, signatureField;
  StringItem memInfoItem;
  public String screenName;
  public String name;
  public String lastName;
  /**
   * Milliseconds since the epoch written as a decimal string, or "" when no date is set.
   */
  public String birthDate;
  public String email;
  public String icq;
  public String site;
  public String fax;
  public String phone2;
  public String addText;
  public String city;
  public String position;
  /**
   * Index into sexGroup: 0 is NOTSPEC, 1 is MAN and 2 is WOMAN.
   */
  public int sexIndex = 0;
  /**
   * regionId and langId are saved and loaded as they are; no control on this form changes them.
   */
  public int regionId = 0;
  public int langId = 0;
  /**
   * For each of these option flags, 1 shows the box checked and any other value shows it
   * unchecked.
   */
  public int hideMeFlag = 0;
  public int publicManFlag = 0;
  public int eatMeatFlag = 0;
  public int massMsgFlag = 0;
  public int hideContactsFlag = 0;
  public int dontInformFlag = 0;
  StringItem phoneItem;

  public Settings2() {
    super(CDService.lookupText("ACCSET"));
    try {
      buildForm();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The order of the append calls is the order shown on screen. Each MULTIPLE group has a single
   * "ON" element at index 0, which the load and save code address with index 0.
   */
  private void buildForm() throws Exception {
    screenNameField = new TextField(CDService.lookupText("SCREENNAME"), "", 40,
                                    TextField.ANY);
    birthDateField = new DateField(CDService.lookupText("DAYOFBIRTH"),
                                   DateField.DATE);
    nameField = new TextField(CDService.lookupText("NAME"), "", 15,
                              TextField.ANY);
    sexGroup = new ChoiceGroup(CDService.lookupText("SEX"), Choice.EXCLUSIVE);
    hideMeGroup = new ChoiceGroup(CDService.lookupText("HIDEME"), Choice.MULTIPLE);
    publicManGroup = new ChoiceGroup(CDService.lookupText("PUBLICMAN"), Choice.MULTIPLE);
    eatMeatGroup = new ChoiceGroup(CDService.lookupText("EATMEAT"), Choice.MULTIPLE);
    massMsgGroup = new ChoiceGroup(CDService.lookupText("RECVMASSMSG"), Choice.MULTIPLE);
    hideContactsGroup = new ChoiceGroup(CDService.lookupText("HIDEMYCONTACTS"), Choice.MULTIPLE);
    dontInformGroup = new ChoiceGroup(CDService.lookupText("DONTINFORM"), Choice.MULTIPLE);
    lastNameField = new TextField(CDService.lookupText("LASTNAME"), "", 15,
                                  TextField.ANY);
    positionField = new TextField(CDService.lookupText("POSITION"), "", 20,
                                  TextField.ANY);
    emailField = new TextField(CDService.lookupText("E-MAIL"), "", 40,
                               TextField.EMAILADDR);
    icqField = new TextField(CDService.lookupText("ICQ"), "", 15,
                             TextField.NUMERIC);
    siteField = new TextField(CDService.lookupText("SITE"), "", 40,
                              TextField.URL);
    faxField = new TextField(CDService.lookupText("FAX"), "", 15,
                             TextField.PHONENUMBER);
    phone2Field = new TextField(CDService.lookupText("PHONE2"), "", 15,
                                TextField.PHONENUMBER);
    addTextField = new TextField(CDService.lookupText("ADDITTEXT"), "", 400,
                          TextField.ANY);
    cityField = new TextField(CDService.lookupText("CITY"), "", 100,
                             TextField.ANY);
    countryField = new TextField(CDService.lookupText("COUNTRY"), "", 100, TextField.ANY);
    regionField = new TextField(CDService.lookupText("REGION"), "", 100, TextField.ANY);
    hobbiesField = new TextField(CDService.lookupText("HOBBIES"), "", 200, TextField.ANY);
    statusTextField = new TextField(CDService.lookupText("STATUSTEXT"), "", 100, TextField.ANY);
    signatureField = new TextField(CDService.lookupText("SIGNATURE"), "", 100, TextField.ANY);
    memInfoItem = new StringItem(CDService.lookupText("MEMINFO"), "");
    phoneItem = new StringItem(CDService.lookupText("PHONE"), "");
    sexGroup.append(CDService.lookupText("NOTSPEC"), null);
    sexGroup.append(CDService.lookupText("MAN"), null);
    sexGroup.append(CDService.lookupText("WOMAN"), null);
    hideMeGroup.append(CDService.lookupText("ON"), null);
    publicManGroup.append(CDService.lookupText("ON"), null);
    eatMeatGroup.append(CDService.lookupText("ON"), null);
    massMsgGroup.append(CDService.lookupText("ON"), null);
    hideContactsGroup.append(CDService.lookupText("ON"), null);
    dontInformGroup.append(CDService.lookupText("ON"), null);
    setCommandListener(this);
    addCommand(new Command(CDService.lookupText("SAVE"), Command.OK, 1));
    // Cancel uses the BACK type, so commandAction treats it as going back.
    addCommand(new Command(CDService.lookupText("CANCEL"), Command.BACK, 1));
    // Its SCREEN type sends it to the avatar branch in commandAction.
    addCommand(new Command(CDService.lookupText("CHANGEAVATAR"), Command.SCREEN, 1));
    append(phoneItem);
    append(screenNameField);
    append(nameField);
    append(lastNameField);
    append(cityField);
    append(sexGroup);
    append(birthDateField);
    append(emailField);
    append(icqField);
    append(siteField);
    append(faxField);
    append(phone2Field);
    append(addTextField);
    append(positionField);
    append(countryField);
    append(regionField);
    append(hobbiesField);
    append(statusTextField);
    append(signatureField);
    append(hideMeGroup);
    append(publicManGroup);
    append(eatMeatGroup);
    append(massMsgGroup);
    append(hideContactsGroup);
    append(dontInformGroup);
    append(memInfoItem);
  }

  /**
   * The first exception stops the copy and is swallowed, leaving the later controls as they were.
   * Causes include a null birthDate, a non-numeric birthDate or an out-of-range sexIndex.
   */
  public void loadFromData() {
    try {
      screenNameField.setString(screenName);
      phoneItem.setText(ChatEngine.loginName);
      nameField.setString(name);
      lastNameField.setString(lastName);
      sexGroup.setSelectedIndex(sexIndex, true);
      // Example: birthDate "0" sets the date field to the epoch, and "" clears it.
      if (birthDate.compareTo("") != 0) {
        Date date = new Date();
        date.setTime(Long.parseLong(birthDate));
        birthDateField.setDate(date);
      }
      else {
        birthDateField.setDate(null);
      }
      emailField.setString(email);
      icqField.setString(icq);
      siteField.setString(site);
      faxField.setString(fax);
      phone2Field.setString(phone2);
      addTextField.setString(addText);
      cityField.setString(city);
      positionField.setString(position);
      if (hideMeFlag == 1) {
        hideMeGroup.setSelectedIndex(0, true);
      }
      else {
        hideMeGroup.setSelectedIndex(0, false);
      }
      if (publicManFlag == 1) {
        publicManGroup.setSelectedIndex(0, true);
      }
      else {
        publicManGroup.setSelectedIndex(0, false);
      }
      if (eatMeatFlag == 1) {
        eatMeatGroup.setSelectedIndex(0, true);
      }
      else {
        eatMeatGroup.setSelectedIndex(0, false);
      }
      if (massMsgFlag == 1) {
        massMsgGroup.setSelectedIndex(0, true);
      }
      else {
        massMsgGroup.setSelectedIndex(0, false);
      }
      if (hideContactsFlag == 1) {
        hideContactsGroup.setSelectedIndex(0, true);
      }
      else {
        hideContactsGroup.setSelectedIndex(0, false);
      }
      if (dontInformFlag == 1) {
        dontInformGroup.setSelectedIndex(0, true);
      }
      else {
        dontInformGroup.setSelectedIndex(0, false);
      }
      // Refreshed here as well, so the counters show even when loadProfile is not the caller.
      memInfoItem.setText(Long.toString(messageCount) + "/" + Long.toString(friendCount));
    }
    catch (
        Exception e) {}
  }

  /**
   * Reads the profile from ACCREC_STORE and then refreshes the form. Record n here must be the
   * n-th record appended by saveProfile. Record 3 (password or "") is not read back into this
   * form.
   */
  public void loadProfile() {
    // storeName is a shared static that chooses the store for the CDService helpers, so it is set
    // before every open.
    CDService.storeName = "ACCREC_STORE";
    CDService.openOrCreateStore();
    try {
      screenName = CDService.readStringRecord(1);
      // The login name is read from record 2 only when this is not the first run.
      if (!CDService.firstRun)
        ChatEngine.loginName = CDService.readStringRecord(2);
      name = CDService.readStringRecord(4);
      lastName = CDService.readStringRecord(5);
      sexIndex = CDService.readIntRecord(6);
      birthDate = CDService.readStringRecord(7);
      email = CDService.readStringRecord(8);
      icq = CDService.readStringRecord(9);
      site = CDService.readStringRecord(10);
      fax = CDService.readStringRecord(11);
      phone2 = CDService.readStringRecord(12);
      addText = CDService.readStringRecord(13);
      messageCount = CDService.readLongRecord(14);
      friendCount = CDService.readLongRecord(15);
      city = CDService.readStringRecord(16);
      regionId = CDService.readIntRecord(17);
      langId = CDService.readIntRecord(18);
      hideMeFlag = CDService.readIntRecord(19);
      publicManFlag = CDService.readIntRecord(20);
      eatMeatFlag = CDService.readIntRecord(21);
      massMsgFlag = CDService.readIntRecord(22);
      hideContactsFlag = CDService.readIntRecord(23);
      dontInformFlag = CDService.readIntRecord(24);
      position = CDService.readStringRecord(25);
      memInfoItem.setText(Long.toString(messageCount) + "/" +
                          Long.toString(friendCount));
    }
    catch (
        Exception e) {}
    // The store is closed even after a failed read, the remaining fields keep their earlier values
    // and the form is refreshed anyway.
    CDService.closeStore();
    loadFromData();
  }

  /**
   * Deleting and recreating the store makes the appended record IDs start again at 1, so the n-th
   * append becomes record n, which loadProfile reads. Changing the order of appends therefore
   * changes the record layout.
   */
  void saveProfile() {
    CDService.storeName = "ACCREC_STORE";
    CDService.deleteStore();
    CDService.openOrCreateStore();
    CDService.appendStringRecord(screenNameField.getString());
    CDService.appendStringRecord(ChatEngine.loginName);
    // Record 3 is written empty when the don't-save-password option is selected. Otherwise it holds
    // the current password.
    if (CDService.options.savePassChoice.isSelected(0))
      CDService.appendStringRecord("");
    else
      CDService.appendStringRecord(ChatEngine.getPassword());
    CDService.appendStringRecord(nameField.getString());
    CDService.appendStringRecord(lastNameField.getString());
    CDService.appendIntRecord(sexGroup.getSelectedIndex());
    // The date is written as its getTime value in decimal, or as "" when unset, which is the
    // format loadFromData checks for.
    if (birthDateField.getDate() != null)
      CDService.appendStringRecord(Long.toString(birthDateField.getDate().
                                                 getTime()));
    else
      CDService.appendStringRecord("");
    CDService.appendStringRecord(emailField.getString());
    CDService.appendStringRecord(icqField.getString());
    CDService.appendStringRecord(siteField.getString());
    CDService.appendStringRecord(faxField.getString());
    CDService.appendStringRecord(phone2Field.getString());
    CDService.appendStringRecord(addTextField.getString());
    // The counters have no controls, so their current values are written back unchanged.
    CDService.appendLongRecord(messageCount);
    CDService.appendLongRecord(friendCount);
    CDService.appendStringRecord(cityField.getString());
    CDService.appendIntRecord(regionId);
    CDService.appendIntRecord(langId);
    // Each checkbox writes 1 or 0 and sets the matching flag field to the same value, keeping the
    // fields in step with what was stored.
    if (hideMeGroup.isSelected(0)) {
      CDService.appendIntRecord(1);
      hideMeFlag = 1;
    }
    else {
      CDService.appendIntRecord(0);
      hideMeFlag = 0;
    }
    if (publicManGroup.isSelected(0)) {
      CDService.appendIntRecord(1);
      publicManFlag = 1;
    }
    else {
      CDService.appendIntRecord(0);
      publicManFlag = 0;
    }
    if (eatMeatGroup.isSelected(0)) {
      CDService.appendIntRecord(1);
      eatMeatFlag = 1;
    }
    else {
      CDService.appendIntRecord(0);
      eatMeatFlag = 0;
    }
    if (massMsgGroup.isSelected(0)) {
      CDService.appendIntRecord(1);
      massMsgFlag = 1;
    }
    else {
      CDService.appendIntRecord(0);
      massMsgFlag = 0;
    }
    if (hideContactsGroup.isSelected(0)) {
      hideContactsFlag = 1;
      CDService.appendIntRecord(1);
    }
    else {
      hideContactsFlag = 0;
      CDService.appendIntRecord(0);
    }
    if (dontInformGroup.isSelected(0)) {
      dontInformFlag = 1;
      CDService.appendIntRecord(1);
    }
    else {
      dontInformFlag = 0;
      CDService.appendIntRecord(0);
    }
    CDService.appendStringRecord(positionField.getString());
    CDService.closeStore();
    // Reading the new records back refreshes every field and control from what was just written.
    loadProfile();
  }

  /**
   * When connected, ServerTask 5 is started and nothing is saved here. When not connected, the
   * previous screen is shown first and the profile is then saved locally.
   */
  public void submitProfile() {
    if (ChatEngine.isConnected()) {
      new ServerTask(true, 5, 0L, "", null, 1, 0,
                     null);
    }
    else {
    	// Skipped when no previous screen was set, and the save still runs.
    	if(previousScreen != null)
        Display.getDisplay(CDService.app).setCurrent(previousScreen);
      saveProfile();
    }
  }

  public void commandAction(Command c, Displayable d) {
    switch (c.getCommandType()) {
      case Command.OK:
        submitProfile();
        break;

      case Command.BACK:
        Display.getDisplay(CDService.app).setCurrent(previousScreen);
        break;

      case Command.SCREEN:
        // Changing the avatar needs a connection. Without one an alert is shown and the form
        // stays.
        if (!ChatEngine.isConnected()) {
          CDService.showAlert(CDService.lookupText("ERROR"),
          		CDService.lookupText("MAKECONNECTION"), null);
          return;
        }
        AvatarForm avatarForm = new AvatarForm();
        avatarForm.previous = this;
        // mainScreen.contact is replaced with a new Contact carrying the current user's id before
        // ServerTask 4 starts with the AvatarForm.
        CDService.mainScreen.contact = new Contact();
        CDService.mainScreen.contact.id = ChatEngine.currentUser.
            id;
        new ServerTask(true,
                       4,
                       0L, "",
                       null, 0, 0, avatarForm);
        break;

    }
  }

}

/*
 * Implements the form for writing a message and sending it to picked contacts, a typed number or a
 * folder, with an optional camera picture and attached files, or for saving it as a draft. A
 * caller constructs it and then calls openWithRecipient, whose setMode call builds the items that
 * the other methods use. User commands arrive in commandAction, which either opens a helper screen
 * or calls send. Those screens report back through setAvatar, setRecipients or onResult. The
 * shared mode field is changed by several commands before send reads it to decide how the Draft is
 * addressed and whether it is queued for sending or saved.
 */
package cd_service;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The form is its own CommandListener, the listener that the confirm, preview and number screens
 * report to, and the callback that CameraCanvas hands pictures to.
 */
public class MessageComposer extends Form implements ResultListener, AvatarHost, CommandListener {

    TextField messageText;
    ImageItem pictureItem;
    public static final int MODE_NEW = 0;
    public static final int MODE_REPLY = 1;
    public static final int MODE_FORWARD = 2;
    public static final int MODE_EDIT = 3;
    public static final int MODE_DRAFT = 4;
    /**
     * Not fixed at opening: the Back, Send, draft, folder and number commands rewrite it, and send
     * and onResult act on its current value.
     */
    public int mode = MODE_NEW;
    /**
     * Set only by requestSend. It lets a MODE_NEW send with attachments skip the ten-recipient
     * limit in send.
     */
    public boolean sendPending = false;
    public boolean modified = false;
    public boolean queueOutgoing = false;
    public boolean keepAfterSend = false;
    /**
     * Index of the edited entry in ChatEngine.drafts, or -1 when the message is not from the
     * drafts. send removes that entry once the message is queued.
     */
    public int messageIndex = -1;
    public String originalText = "";
    /**
     * Holds the recipient id as decimal text from openWithRecipient, or the text returned through
     * onResult. When it is empty and recipients is empty, the Send command refuses to send.
     */
    public String recipientNumber = "";
    public boolean previewPending = false;
    public String recipientNames = "";
    public long scheduledTime = 0;
    public int counter = 0;
    public Vector recipients = new Vector();
    public int pictureType;
    public Displayable returnScreen;
    String conversationId = "";
    StringItem recipientsItem;
    StringItem attachmentsItem;
    /**
     * Packet objects. The last element is the packet for the picture shown in pictureItem, which
     * is why replacing or removing the picture trims only the last element.
     */
    public Vector pictures = new Vector();
    /**
     * Packet objects kept in step with fileNames; the remove-file command drops the same last
     * index from both.
     */
    public Vector files = new Vector();
    public Vector fileNames = new Vector();
    Command removePictureCommand = null;
    ChoiceGroup keepInSentOption;
    Draft previewRequest;

    Command sendCommand = null;
    Command makePhotoCommand = null;
    Command addRecipientCommand = null;
    Command sendToFolderCommand = null;
    Command sendToNumberCommand = null;
    Command saveDraftCommand = null;
    Command attachFileCommand = null;
    Command removeFileCommand = null;
    Command previewCommand = null;
    
    /**
     * Joins the contact names with ", ", so names Ann and Bob show as "Ann, Bob". The label is
     * shown only while at least one recipient exists.
     */
    public void refreshRecipients() {
        
        if (recipients.size() > 0)
            recipientsItem.setLabel(CDService.lookupText("RECIP"));
        else
            recipientsItem.setLabel("");
        String t = "";
        for (int j = 0; j < recipients.size(); j++) {
            Contact r = (Contact)recipients.elementAt(j);
            t += r.name;
            if (j != recipients.size() - 1)
                t += ", ";
        }
        recipientsItem.setText(t);
    }

    /**
     * Runs the same path as the Send command. Because sendPending is now true, the attachment
     * limit in send is skipped.
     */
    public void requestSend(boolean copyToSent) {
        
        sendPending = true;
        keepAfterSend = copyToSent;
        commandAction(sendCommand, this);
    }
    
    /**
     * Replaces the recipient list with contacts built from a comma-separated id list. For "12,34"
     * there is one separator, so two contacts are parsed, filled through ChatEngine.fillContact
     * and added. A part that is not a number makes Long.parseLong throw, with the contacts before
     * it already added.
     */
    public void setRecipients(String list) {
        
        recipients.setSize(0);
        // An empty list returns with the vector cleared but without calling refreshRecipients.
        if (list.compareTo("") == 0)
            return;
        // countOccurrences gives the number of separators, so there is always one more part than
        // separators.
        int num = 1 + StringUtil.countOccurrences(list, ",");
        for (int j = 0; j < num; j++) {
            Contact r = new Contact();
            r.id = Long.parseLong(StringUtil.segmentAt(list, ",", j));
            ChatEngine.fillContact(r);
            recipients.addElement(r);
        }
        refreshRecipients();
    }

    /**
     * Records the mode and creates the form's items and commands. Any exception from buildForm is
     * printed and swallowed, so the fields it creates can still be null afterwards.
     */
    void setMode(int m) {
        
        try {
            mode = m;
            buildForm();
        }
        catch (Exception e) {
            e.printStackTrace();
        }       
    }
    
    /**
     * Sets only the title; no items or commands exist until setMode runs buildForm.
     */
    public MessageComposer() {
        
        super(CDService.lookupText("WRITENEWMSG"));
    }

    // ddMMyyyy-HHmm
    String timestamp() {

        // Day and minute are zero-padded directly. The month is padded by adding the zero before
        // it is appended at the end. For day 5, MONTH index 2, HOUR 2 in the afternoon and minute
        // 7, the result is "0503", then the year, then "-1407".
        Calendar c = Calendar.getInstance();
        String t = c.get(Calendar.DATE) + "";
        if (t.length() < 2)
            t = "0" + t;
        // Appending "." to a one-digit month gives two characters, so the zero is added here and
        // the month itself follows in the final concatenation.
        if (((c.get(Calendar.MONTH) + 1) + ".").length() < 3)
            t += "0";
        // Calendar.HOUR runs from 0 to 11, so adding 12 in the afternoon gives a 0 to 23 hour.
        int hour = c.get(Calendar.HOUR);
        if (c.get(Calendar.AM_PM) > 0)
            hour += 12;
        String ht = hour + "";
         if (ht.length() < 2)
            ht =  "0" + ht;
        String mt = c.get(Calendar.MINUTE) + "";
         if (mt.length() < 2)
            mt =  "0" + mt;
        t += c.get(Calendar.MONTH) + 1 +
             "" + c.get(Calendar.YEAR) +
            "-" + ht + mt;
        return t;
    }
    
    /**
     * Takes a new picture from the camera. It marks the form modified and adds the remove-picture
     * command only once. It drops the packet of any picture already shown, then stores the raw
     * bytes in a Packet named with a timestamp and a .png or .jpg extension.
     */
    public void setAvatar(byte[] imageData, Image img, boolean isPng) {
        
        modified = true;
        if (removePictureCommand == null){
            removePictureCommand = new Command(CDService.lookupText("REMPICT"), Command.SCREEN, 1);
            addCommand(removePictureCommand);
        }
        Packet d = new Packet();
        // A shown image means the last pictures entry belongs to it, so that entry is dropped and
        // the new picture replaces it instead of being added beside it.
        if (pictureItem.getImage() != null)
            pictures.setSize(pictures.size() - 1);
        if (isPng) {
            pictureItem.setLabel(timestamp() + ".png");
            pictureType = Packet.TYPE_PNG;           
        }
        else {
            pictureItem.setLabel(timestamp() + ".jpg");
            pictureType = Packet.TYPE_JPEG;            
        }    
        // Images wider than the screen less 10 pixels are scaled before display. The raw imageData is
        // still what gets attached.
        if (ChatEngine.screenWidth - 10 < img.getWidth())
            img = CDService.mainScreen.scaleImage(img);
        pictureItem.setImage(img);
        // The label set just above, for example "0503…-1407.jpg", becomes the packet name.
        d.setData(imageData, pictureItem.getLabel(), pictureType);
        pictures.addElement(d);
    }

    /**
     * Reports whether the FileConnection API is present, judged by its version system property. A
     * null or empty value, or any exception while reading it, counts as absent.
     */
    public static boolean isFileApiAvailable() {
        
        try {
            String s = System.getProperty("microedition.io.file.FileConnection.version");
            if (s == null || s.compareTo("") == 0)
                return false;
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }
    
    /**
     * Creates new items and commands on each call and appends only the items that suit the current
     * mode. MODE_DRAFT and MODE_EDIT append no items.
     */
    private void buildForm() throws Exception {
        
        messageText = new TextField(CDService.lookupText("MSGTEXT"), "", 10000, TextField.ANY);
        pictureItem = new ImageItem("", null, ImageItem.LAYOUT_DEFAULT, "");
        recipientsItem = new StringItem("", "");
        attachmentsItem = new StringItem(CDService.lookupText("ATTACHEDFILE"), "");
        keepInSentOption = new ChoiceGroup(CDService.lookupText("KEEPINSENT"), ChoiceGroup.MULTIPLE);
        keepInSentOption.append(CDService.lookupText("ON"), null);
        // The keep-in-sent box starts from the stored option, which send writes back.
        keepInSentOption.setSelectedIndex(0, CDService.options.keepInSent);
        setCommandListener(this);
        Command backCommand = new Command(CDService.lookupText("BACK"), Command.BACK, 1);
        addCommand(backCommand);
        sendCommand = new Command(CDService.lookupText("SEND"), Command.OK, 1);
        makePhotoCommand = new Command(CDService.lookupText("MAKEPHOTO"), Command.OK, 1);
        saveDraftCommand = new Command(CDService.lookupText("SENDTODRAFT"), Command.OK, 1);
        addCommand(sendCommand);
        addCommand(makePhotoCommand);
        addCommand(saveDraftCommand);
        // File attaching is offered only when the file API is present.
        if (isFileApiAvailable()) {
            removeFileCommand = new Command(CDService.lookupText("REMOVEFILE"), Command.OK, 1);
            attachFileCommand = new Command(CDService.lookupText("ATTACHFILE"), Command.OK, 1);
            addCommand(attachFileCommand);
        }
        switch (mode) {
            case MODE_DRAFT:
                break;
            case MODE_NEW:
                addRecipientCommand = new Command(CDService.lookupText("ADDRECP"), Command.OK, 1);
                sendToFolderCommand = new Command(CDService.lookupText("SENDTOFOLDER"), Command.OK, 1);
                sendToNumberCommand = new Command(CDService.lookupText("SENDTONUM"), Command.OK, 1);
                previewCommand = new Command(CDService.lookupText("PREVIEW"), Command.OK, 1);            
                addCommand(addRecipientCommand);
                addCommand(sendToFolderCommand);
                addCommand(sendToNumberCommand);
                addCommand(previewCommand);
                this.append(recipientsItem);
                this.append(messageText);
                this.append(pictureItem);
                this.append(keepInSentOption);
                break;
            // A reply shows the names passed to openWithRecipient rather than the recipients
            // vector.
            case MODE_REPLY:
                recipientsItem.setText(recipientNames);
                this.append(recipientsItem);
                this.append(messageText);
                this.append(pictureItem);
                this.append(keepInSentOption);
                 break;
            // A forward sets the names text but does not append the recipients item, so only the
            // text, picture and option are shown.
            case MODE_FORWARD:
               recipientsItem.setText(recipientNames);               
               this.append(messageText);
               this.append(pictureItem);
               this.append(keepInSentOption);
               break;             
            } 
    }

    /**
     * Has to be the first call after construction, since setMode creates messageText and
     * recipientsItem used below. The recipient id is kept as text, so 42 becomes "42". Returns
     * false only in MODE_NEW when the filled contact has loadState 2; the form is then built
     * without that recipient.
     */
    public boolean openWithRecipient(String text, String id, long recipient, Vector pics, String names, int mode2) {
        
        recipientNames = names;
        setMode(mode2);
        recipientsItem.setLabel(CDService.lookupText("RECIP"));
        conversationId = id;
        recipientNumber = recipient + "";
        originalText = text;
        messageText.setString(text);
        if (mode2 == MessageComposer.MODE_NEW) {
            Contact r = new Contact();
            r.id = recipient;
            ChatEngine.fillContact(r);
            if (r.loadState == 2)
                return false;
            recipients.addElement(r);
            refreshRecipients();
        }
        return true;
    }

    /**
     * Builds the Draft used for a preview. It carries the target, body and attached files, but no
     * recipients, flags or pictures.
     */
    Draft createRequest() {
        
        Draft m = new Draft();
        m.target = conversationId;
        m.body = messageText.getString();
        for (int j = 0; j < files.size(); j++) {
            m.attachments.addElement(files.elementAt(j));
        }         
       return m;
    }
    
    void send(int mode2) {
        
        Draft message;
        // Without requestSend, a new message with any attachment and ten or more picked recipients
        // is not sent. For example, ten contacts and one picture show screen 24 and return with
        // the form's state unchanged.
        if (MODE_NEW == mode2 && !sendPending && files.size() + pictures.size() > 0 && recipients.size() > 9) {
            CDService.mainScreen.showScreen(24, 0);
            Display.getDisplay(CDService.app).setCurrent(CDService.mainScreen);
            return;
        }
        message = new Draft();       
        message.target = conversationId;
        message.body = messageText.getString();
        // Picked contact ids are joined with commas, so ids 12 and 34 give "12,34". A reply puts
        // the typed number in address. A forward puts recipientNumber in recipients and sets bit
        // 2. MODE_EDIT sets neither field.
        switch (mode2) {
            case MODE_DRAFT:
            case MODE_NEW:
                for (int j = 0; j < recipients.size(); j++) {
                    message.recipients += ((Contact)recipients.elementAt(j)).id;
                    if (j != recipients.size() - 1)
                        message.recipients += ",";
                }
                break;
            case MODE_REPLY:
                message.address = recipientNumber;
                break;
            case MODE_FORWARD:
                message.recipients = recipientNumber;
                message.flags |= 2;
                break;
         }
        // The keep-in-sent choice is stored in the options so it becomes the default next
        // time.
        CDService.options.keepInSent = keepInSentOption.isSelected(0);
        // Bit 1 marks keep-in-sent and bit 4 marks keepAfterSend. A forward with both set ends
        // with flags 7.
        if (keepInSentOption.isSelected(0))
            message.flags |= 1;
        if (keepAfterSend)
            message.flags |= 4;
        
        // Pictures are always attached, but files only when the message is sent rather than saved
        // as a draft.
        for (int j = 0; j < pictures.size(); j++) {
            message.attachments.addElement(pictures.elementAt(j));
        }   
        if (mode2 != MODE_DRAFT) {
            for (int j = 0; j < files.size(); j++) {
                message.attachments.addElement(files.elementAt(j));
            }   
        }
        if (mode2 != MODE_DRAFT) {
            try {
                // Queues the message on the active session. Any exception here, such as when there
                // is no session, shows the not-connected alert and returns, so the form stays open
                // with its content.
                ChatEngine.activeSession.queue.queue.addElement(new Element(Element.TYPE_MAIL, message));
                // a draft that is sent leaves the drafts
                if (messageIndex >= 0) {
                    ChatEngine.drafts.removeElementAt(messageIndex);
                    CDService.app.rewriteStore(CDService.DRAFT_RECORD_STORE, ChatEngine.drafts);
                }
                // Puts a placeholder row with id -1, labelled with the target and owned by the
                // current user, at the top of the main screen's rows, then redraws the main
                // screen.
                if (queueOutgoing) {
                    ItemInfo e = new ItemInfo();
                    e.id = -1;
                    e.label = message.target;
                    e.senderId = ChatEngine.currentUser.id;
                    if (CDService.mainScreen.pageRows.size() > 0)
                        CDService.mainScreen.pageRows.insertElementAt(e, 0);
                    else
                        CDService.mainScreen.pageRows.addElement(e);
                    CDService.mainScreen.restoreState();
                }
            }
            catch (Exception e) {
                CDService.showAlert(CDService.lookupText("ERROR"), CDService.lookupText("NEEDTOCONNECT"), null);
                return;
            }
            // the sending screen, until the queue has sent the message
            CDService.mainScreen.showScreen(20, 0);
        }
        else {
            // A saved draft is labelled by its recipient id list, which is empty for a reply.
            message.target = message.recipients;
            CDService.app.saveDraft(message, messageIndex);
            if (messageIndex >= 0)
                CDService.mainScreen.restoreState();
            // Waits half a second so the screen switch below can happen first, then shows the
            // saving notice only if the main screen is the one being shown.
            new Thread(new Runnable() {
                public void run() {
                    try { Thread.sleep(500); } catch (Exception e) {}
                    if (Display.getDisplay(CDService.app).getCurrent()  == CDService.mainScreen)
                        CDService.showAlertWithTimeout("", CDService.lookupText("SAVING"), null, 1000);
                }
            }).start();
        }
        // Both the queued and the saved paths leave the form for returnScreen; only the
        // not-connected failure returns before this.
        Display.getDisplay(CDService.app).setCurrent(returnScreen);
    }

   /**
    * Rebuilds the attachment line from the file names, joined with ", ". The item is appended only
    * if it is not already on the form, found by identity, and it is deleted when no files remain.
    */
   void updateAttachmentsLabel() {

        String s = "";
        for (int j = 0; j < files.size(); j++) {
            Packet p = (Packet)files.elementAt(j);
            s += p.name;
            if (j != files.size() - 1)
                s += ", ";
        }
        boolean add = true;
        if (s.compareTo("") != 0) {
            attachmentsItem.setText(s);
            for (int j = 0; j < size(); j++) {
                if (get(j) == attachmentsItem){
                    add = false;
                    break;
                }
            }
            if (add)
                append(attachmentsItem);
        }
        else {
            for (int j = 0; j < size(); j++) {
                if (get(j) == attachmentsItem){
                    delete(j);
                    break;
                }
            }
       }
    } 
    
    public void commandAction(Command cmd, Displayable screen) {
        
        // Back and the remove-picture command are told apart by type alone. removePictureCommand
        // is the only SCREEN command this form adds; every other action is an OK command matched
        // by identity below.
        switch (cmd.getCommandType()) {
          case Command.BACK:
              // An unchanged text with no picture change leaves directly. Otherwise confirm screen
              // 19 asks to save, with mode set to MODE_DRAFT so that onResult saves on OK and
              // leaves on any other result.
              if (messageText.getString().compareTo(originalText) == 0 && ! modified)
                Display.getDisplay(CDService.app).setCurrent(returnScreen); 
              else {
                  CDService.mainScreen.listener = this;
                  CDService.mainScreen.confirmText = CDService.lookupText("SAVETODRAFTS"); 
                  CDService.mainScreen.showScreen(19, 0);
                  mode = MODE_DRAFT;
                  Display.getDisplay(CDService.app).setCurrent(CDService.mainScreen);
              }                
              break;              
          case Command.SCREEN:
              pictureItem.setImage(null);
              pictureItem.setLabel("");
              removeCommand(removePictureCommand);
              removePictureCommand = null;
              // Drops the packet of the removed picture, which is always the last element.
              pictures.setSize(pictures.size() - 1);
              modified = true;
              break;
          case Command.OK: 
              if (cmd == makePhotoCommand) {
                  CameraCanvas photo = new CameraCanvas();
                  photo.previousScreen = this;
                  photo.callback = this;
                  Display.getDisplay(CDService.app).setCurrent(photo);
                  return;
              }
              if (cmd == sendCommand) {
                  // A send needs either picked contacts or a typed number.
                  if (recipients.size() == 0 && recipientNumber.compareTo("") == 0) {
                      CDService.showAlert(CDService.lookupText("ERROR"), CDService.lookupText("ADDRECP"), null);
                      return;
                  }
                  // A send to picked recipients goes out as MODE_NEW (undoing a number or folder
                  // pick that was cancelled); without them the reply or forward form keeps its mode.
                  if (recipients.size() > 0)            
                    this.mode = MODE_NEW;
                  send(mode);
                  return;
              }
              if (cmd == saveDraftCommand) {
                  this.mode = MODE_DRAFT;
                  send(mode);
                  return;
              }
              if (cmd == addRecipientCommand) {
                  // The local name hides the recipients field; the selection list reports its
                  // picks through the composer reference.
                  SelectionList recipients = new SelectionList();
                  recipients.composer = this;
                  recipients.selectCurrentItems();
                  Display.getDisplay(CDService.app).setCurrent(recipients);
              }
               // Marks a preview as pending so that the next onResult returns to this form without
               // sending or saving.
               if (cmd == previewCommand) {
                  previewRequest = CDService.mainScreen.currentMessage();
                  CDService.mainScreen.previews.addElement(createRequest());
                  previewPending = true;
                  CDService.mainScreen.listener = this;
                  CDService.mainScreen.showScreen(10, 223);
                  Display.getDisplay(CDService.app).setCurrent(CDService.mainScreen);
              }
              if (cmd == sendToFolderCommand) {
                  // A folder pick is sent as a forward, with the chosen value arriving as
                  // recipientNumber.
                  mode = MODE_FORWARD;
                  FolderList f = new FolderList();
                  f.parentScreen = this;
                  Display.getDisplay(CDService.app).setCurrent(f);
              }
              if (cmd == sendToNumberCommand) {
                  // A typed number is sent as a reply, so it goes into the Draft's address field.
                  this.mode = MODE_REPLY;
                  PhoneNumberBox recipient = new PhoneNumberBox();
                  recipient.setConstraints(TextField.PHONENUMBER);
                  recipient.owner = this;
                  Display.getDisplay(CDService.app).setCurrent(recipient);
              }
              if (cmd == this.attachFileCommand) {
                  FileChooser chooser = new FileChooser();
                  // The chooser is told about this form through static fields, and avatarForm is
                  // cleared so the result goes to this composer.
                  FileChooser.composer = this;
                  FileChooser.avatarForm = null;
                  chooser.open();
              }
              if (cmd == removeFileCommand) {
                  // Removes the most recently added file from both parallel vectors, and hides the
                  // command once none are left.
                  int index = files.size() - 1;
                  files.removeElementAt(index);
                  fileNames.removeElementAt(index);
                  if (fileNames.size() == 0)
                      this.removeCommand(removeFileCommand);
                  updateAttachmentsLabel();
              }
              break;
        }
    }

    /**
     * Handles results from screens that report to this form. A pending preview is consumed first.
     * On OK the returned data becomes recipientNumber, and a draft is saved at once. On any other
     * result the form is left only when a draft save was being asked for. The returned screen is
     * the one to show next.
     */
    public Displayable onResult(String data, int result) {
        
        Displayable screen = this;
        if (previewPending) {
            previewPending = false;
            return this;
        }
        if (result == Command.OK) {
            recipientNumber = data;
            if (mode == MODE_DRAFT) {
                send(mode);
                screen = returnScreen;
            }
            // a send waits until the display is back on this form, which it then leaves, or
            // keeps under the not-connected alert
            else {
                // The send is deferred because the reporting screen is still shown. Each run posts
                // itself again with callSerially until this form is current, and only then sends
                // with the mode in effect at that moment.
                final Display d = Display.getDisplay(CDService.app);
                d.callSerially(new Runnable() {
                    public void run() {
                        if (d.getCurrent() != MessageComposer.this) d.callSerially(this);
                        else send(mode);
                    }
                });
            }
        }
        else {
            if (mode == MODE_DRAFT)
                screen = returnScreen;
        }
        return screen;
    }
      
}

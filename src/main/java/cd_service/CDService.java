package cd_service;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class CDService extends MIDlet {
    static CDService app;
    static MenuCanvas mainScreen = null;
    // the screen the alerts shown go back to
    static Displayable underAlert;
    
    static String appVersion, spareText;
    static String announcedVersion;
    
    /**
     * 0 means the language is not yet determined; loadLanguage sets 1 for "eng" and 2 for "rus",
     * and leaves 0 for any other LANG value.
     */
    static int languageId = 0;
    static String language = "eng";

    static Settings2 profileForm;
    static StringUtil options;

    static ProgressCanvas canvas = new ProgressCanvas();

    static String platform;
    static String firstUseDate = "";

    static long trafficBytes = 0L;

    static boolean firstRun = false;

    static Image animLine, animLineAlt;


// Константы

    // Имена хранилищ общих данных
    final static String ACCOUNT_RECORD_STORE = "ACCREC_STORE";
    /**
     * Names of the RMS record stores; store names are limited by MIDP to 32 characters, and
     * changing them loses data already saved under the old names.
     */
    final static String SETTINGS_RECORD_STORE = "SETREC_STORE";
    final static String CONTACT_RECORD_STORE = "CONTACT_STORE";
    final static String GROUPS_RECORD_STORE = "GROUPS_STORE";
    final static String LOCK_RECORD_STORE = "LOCK_STORE";

    final static String MESSAGE_RECORD_STORE = "MSG_STORE";
    final static String DRAFT_RECORD_STORE = "DRAFT_STORE";


// Скрытые

    // Открытый RMS (null, если не открыто)
    public static RecordStore recordStore = null;
    // Имя текущего открытого RMS
    static String storeName = "";
    // Кэш строк для шаблона интерфейса
    private static Hashtable strings = new Hashtable();
    boolean loginMissing;
    // Сохранять ли данные при выходе из приложения?
    static boolean saveOnExit = true;


//#endregion

//#region БЫСТРАЯ РАБОТА С ХРАНИЛИЩАМИ

    // Создать (или открыть) хранилище с именем storeName
    public static void openOrCreateStore() {
	try {
		recordStore = RecordStore.openRecordStore(storeName,true);
	} catch (Exception ex) {}
    }


    // Попытаться открыть существующее хранилище
    public static boolean tryOpenStore() {
	try {
	    recordStore = RecordStore.openRecordStore(storeName,false);
	} catch (Exception ex) { return false; }
	return true;
    }


    // Закрыть хранилище
    public static void closeStore() {
        try {
            // recordStore is set to null only after a successful close, so a failed close leaves
            // the old handle in place.
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {}
    }


    // Удалить хранилище
    public static void deleteStore() {
	// Deleting a store that is still open, or does not exist, throws an exception, which is
	// swallowed here.
	if (RecordStore.listRecordStores()!=null) {
	    try { RecordStore.deleteRecordStore(storeName); }
	    catch (Exception ex) {}
	}
    }


    // Записать строго определенную запись
    public static void writeRecord(byte data[],int recordNumber) {
        try {
            // RMS record ids start at 1, so recordNumber must be 1 or greater and must exist;
            // otherwise the write is silently dropped.
            recordStore.setRecord(recordNumber,data,0,data.length);
        } catch (Exception ex) {}
    }


    // Записывает строку в указанную позицию
    public static void writeStringRecord(String s,int recordNumber) {
	try { writeRecord(s.getBytes("UTF-8"),recordNumber); } catch (Exception e) {}
    }


    // Добавить в конец int-запись
    public static void appendIntRecord(int number) {
	byte[] data = ChatEngine.intToBytes(number);
	try {
	    recordStore.addRecord(data,0,data.length);
	} catch (Exception ex) {}
    }


    // Добавить в конец строковую запись
    public static void appendStringRecord(String data) {
	try {
	    byte[] b = data.getBytes("UTF-8");
	    recordStore.addRecord(b,0,b.length);
	} catch (Exception ex) {}
    }


    // Добавить в конец long-запись
    public static void appendLongRecord(long data) {
	byte[] record = ChatEngine.longToBytes(data);
	try {
	    recordStore.addRecord(record,0,record.length);
	} catch (Exception ex) {}
    }


    // Добавить в конец произвольную запись
    public static void appendRecord(byte[] data)  {
        try {
            recordStore.addRecord(data,0,data.length);
	} catch (Exception ex) {}
    }


    // Читает int-запись по строго определенной позиции
    static int readIntRecord(int recordNumber) {
        int result = 0;
        try {
	    // Only the upper bound is checked; record ids below 1 or records that were deleted raise
	    // an exception and the method returns 0.
	    if (recordNumber<=recordStore.getNumRecords()) {
		byte[] rec = new byte[recordStore.getRecordSize(recordNumber)];
		recordStore.getRecord(recordNumber,rec,0);
		result = ChatEngine.bytesToInt(rec);
	    }
	} catch (Exception ex) {}
	return result;
    }
    
    
    // Читает long-запись по строго определенной позиции
    static long readLongRecord(int recordNumber) {
        long result = 0L;
	try {
	    if (recordNumber<=recordStore.getNumRecords()) {
		byte[] rec = new byte[recordStore.getRecordSize(recordNumber)];
		recordStore.getRecord(recordNumber,rec,0);
		result = ChatEngine.bytesToLong(rec);
	    }
	} catch (Exception ex) {}
	return result;
    }
    
    
    // Читает string-запись по строго определенной позиции
    static String readStringRecord(int recordNumber) {
        // On any failure, or for an empty record, the result is the empty string and never null.
        String name = ""; byte [] b;
	try {
	    b = readRecordBytes(recordNumber);
	    if (b!=null)
		name = new String(b, 0, b.length,"UTF-8");
	} catch (Exception ex) {}
        return name;
    }
    
    
    static byte[] readRecordBytes(int recordNumber) {
	byte[] rec = null;
	try {
	    int recordLength = recordStore.getRecordSize(recordNumber);
	    // A record of zero length yields null rather than an empty array, so callers treat empty
	    // and missing records alike.
	    if (recordLength!=0) {
		    rec = new byte[recordLength];
		    recordStore.getRecord(recordNumber,rec,0);
	    }
	} catch (Exception ex) {
            System.out.println(ex.getMessage());
            System.out.println(ex.toString());
        }
	return rec;
    }


//#endregion

//#region ХРАНИЛИЩА

    // Подсчитывает количество записей в определенном хранилище
    static int countRecords(String store) {
	// This switches the current store name, and recordStore is closed again afterwards; callers
	// that open it next rely on storeName having been set here.
	int count = 0;
	storeName = store;
	if (tryOpenStore()) {
	    try { count = recordStore.getNumRecords(); }
	    catch (Exception ex) {}
	    closeStore();
	}
	return count;
    }


    // Считывает одну запись из указанного хранилища (делает его текущим)
    static byte[] readRecordFromStore(String store, int record) {
	byte[] result = null;

	storeName = store;
	if (tryOpenStore()) {

	    // Reads only if the store already exists; a missing store gives null without creating it.
	    result = readRecordBytes(record);
	    closeStore();
	}
	return result;
    }


    // Без данных возвращает первую запись хранилища контактов или групп,
    // иначе перезаписывает хранилище переданными данными и возвращает null
    static byte[] swapStoreData(byte[] incoming, boolean contacts) {
	if (incoming==null) {
	    if (contacts)
		return readRecordFromStore(CONTACT_RECORD_STORE,1);
	    return readRecordFromStore(GROUPS_RECORD_STORE,1);
	} else {
	    if (contacts)
		storeName = CONTACT_RECORD_STORE;
	    else
		storeName = GROUPS_RECORD_STORE;
	    // The old store is deleted first so that the incoming data always ends up as record 1,
	    // which is the record read back above.
	    deleteStore();
	    openOrCreateStore();
	    appendRecord(incoming);
	    closeStore();
	}
	return null;
    }


    // Очищает все хранилища с данными пользователя
    static void clearAllStores() {
	storeName = CONTACT_RECORD_STORE;
	deleteStore();
	
	storeName = MESSAGE_RECORD_STORE;
	deleteStore();
	
	storeName = DRAFT_RECORD_STORE;
	deleteStore();
	
	storeName = LOCK_RECORD_STORE;
	deleteStore();
	
	// The in-memory lists are emptied as well so that they match the deleted stores; contact data
	// loaded into ChatEngine is not cleared here.
	ChatEngine.drafts.setSize(0);
	ChatEngine.recentRecords.setSize(0);
	ChatEngine.lockedIds.setSize(0);
    }


//#endregion

//#region РАБОТА С ЯЗЫКОВЫМИ РЕСУРСАМИ

    // Возвращает строку из кэша по ключу
    static String lookupText(String text) {
	return (String)strings.get(text);
    }


    // Добавить переводную строку
    void putString(String key, String value) {
        strings.put(key,value);
    }


    // При загрузке переводной строки заменить \n на перевод строки
    String expandNewlines(String text) {
	// The file holds the two characters backslash and n; for "a\nb" there is one marker and the
	// loop yields "a", a newline, then "b".
	if (text.indexOf("\\n")<0)
		return text;
	int items = StringUtil.countOccurrences(text,"\\n");
	String result = "";
	for (int i=0;i<=items;i++) {
		result += StringUtil.segmentAt(text, "\\n", i);
		if (i<items)
			result += "\n";
	}
	return result;
    }


    // Подготовить строку из файла перевода и поместить ее в кэш
    private void parseLine(String line) {
	// Each line has the form KEY:value; only the first colon splits it, so values may contain
	// colons. A line without a colon makes substring throw.
	int delim = line.indexOf(":");
	putString(line.substring(0,delim),
		expandNewlines(line.substring(delim+1)));
    }


    // Загружает строки из файла ресурсов в кэш строк (первая строка файла пропускается)
    private String loadStrings() {
	String s = "";
	int lineNum = 0;
	InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(app.getClass().getResourceAsStream("/cd_service/cd.txt"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {}
        // reader is null here only when the UTF-8 constructor failed; the fallback file is then
        // read with the platform default encoding.
        if (reader == null)
            reader = new InputStreamReader(app.getClass().getResourceAsStream("/cd_service/resources_ru_RU.txt"));
        int ch = 0;
        boolean readMore = true;
        try {
            while (readMore) {
                ch = reader.read();
                switch (ch) {
                    case -1:
                        if (s.length() > 0)
                            parseLine(s);
                        readMore = false;
                        continue;
                    case 10:
                        // Line 0 of the file is skipped and its characters are never collected, so
                        // the first line may hold a byte order mark or a header.
                        if (lineNum > 0)
                            parseLine(s);
                        ++lineNum;
                        s = "";
                        continue;
                    // Carriage returns are dropped so that files with CRLF line endings parse the
                    // same as LF files.
                    case 13:
                        continue;
                    default:
                        if (lineNum > 0) {
                            s += (char) ch;
                        }
                    continue;
                }
                
            }
        }
        catch (Exception ex) {}
	try { reader.close(); } catch (Exception ex) {}
	reader = null;
	// After a normal read s holds only the last line of text, and it is empty if the file ends
	// with a newline.
	return s;
    }


//#endregion

//#region ПОДДЕРЖКА ВИДЖЕТОВ

    // Показан ли сейчас главный экран или извещение
    static boolean isDisplayBusy() {
        try {
            Displayable c = Display.getDisplay(app).getCurrent();
            if (c==mainScreen) return true;
            try {
                Alert alert = (Alert)c;
                if (alert==null) return true;
                return true;
            } catch (Exception ex) {}
            return false;
        } catch (Exception ex) { return true; }
    }


    // Показывает пользовательское извещение вместе с заголовком и текстом
    static void showAlertWithTimeout(String title, String text, CommandListener listener, int timeOut) {
        try {
            Alert alert = new Alert(title);
            alert.setTimeout(timeOut);
            alert.setString(text);
            if (listener!=null) {
                alert.setCommandListener(listener);
                alert.addCommand(new Command(lookupText("BACK"),Command.BACK,1));
                alert.addCommand(new Command(lookupText("OK"),Command.OK,1));
            }
            // an alert shown over another alert returns to the screen under both; the screen is
            // read once the screens asked for before this alert are shown
            final Alert shown = alert;
            final Display d = Display.getDisplay(app);
            d.callSerially(new Runnable() {
                public void run() {
                    if (!(d.getCurrent() instanceof Alert)) underAlert = d.getCurrent();
                    d.setCurrent(shown, underAlert);
                }
            });
        } catch (Exception ex) {}
    }
    
    static void showAlert(String title, String text, CommandListener listener) {
        showAlertWithTimeout(title,text,listener,Alert.FOREVER);
    }


//#endregion

//#region ИНИЦИАЛИЗАЦИЯ СТАРТА

    // Загружает имя и пароль из хранилища учетной записи либо создает его
    // из свойств приложения. Возвращает true, если имя или пароль пусты.
    public boolean loadAccount() {
	storeName = ACCOUNT_RECORD_STORE;
	if (!tryOpenStore()) {
	    // A missing account store marks the first run: record 1 is an empty placeholder, record 2
	    // the phone and record 3 the password, both taken from application properties.
	    firstRun = true; openOrCreateStore();
	    appendStringRecord("");

	    String tmp;

	// Запись 2: телефон
	    tmp = getAppProperty("cdPhone");
            if (tmp==null)
		tmp = "";
            ChatEngine.loginName = tmp;
	    appendStringRecord(tmp);

	// Запись 3: пароль
	    tmp = getAppProperty("cdPassword");
            if (tmp==null)
		tmp = "";
            ChatEngine.setPassword(tmp);
	    appendStringRecord(tmp);

	    closeStore();
	} else {
	    // Читаем телефон
	    ChatEngine.loginName = readStringRecord(2);
	    // Читаем пароль
	    ChatEngine.setPassword(readStringRecord(3));
	    closeStore();
	}
	// A return value of true means that the login or the password is empty; startApp stores this
	// in loginMissing.
	return (ChatEngine.loginName.compareTo("")==0) || (ChatEngine.getPassword().compareTo("")==0);
    }


    // Определяет язык по строке LANG из файла переводов
    public void loadLanguage() {
        languageId = 0;
	// languageId was set to 0 just above, so the else branch is never reached.
	if (languageId == 0) {
	    language = "eng";
	    loadStrings();
	    language = lookupText("LANG");
	    // The cache is cleared after reading LANG, so startApp has to call loadStrings again
	    // before using any text.
	    strings.clear();
	    if (language.compareTo("eng") == 0) {
	        languageId = 1;
	    } else if (language.compareTo("rus") == 0) {
	        languageId = 2;
	    }
	} else {
	    switch (languageId) {
		case 2:
		    language = "rus";
		    break;
		default:
		    language = "eng";
		    break;
	    }
        }
    }


    // Загружает список заблокированных id из хранилища
    void loadLockedIds() {
	// countRecords leaves storeName set to LOCK_RECORD_STORE, which tryOpenStore then opens.
	// Records are read from last to first.
	int recordCount = countRecords(LOCK_RECORD_STORE);
	if (tryOpenStore()) {
	    while (recordCount>0) {
		String id = readStringRecord(recordCount);
		if (id==null)
		    break;
		ChatEngine.lockedIds.addElement(id);
		recordCount--;
	    }
	    closeStore();
	}
    }


    // Добавить id в список заблокированных или удалить из него
    void updateLockedId(long contactId, boolean lock) {
	String id = contactId+"";
	if (lock)
	    ChatEngine.lockedIds.addElement(id);
	else {
	    for (int i=0;i<ChatEngine.lockedIds.size();i++) {
		if (((String)ChatEngine.lockedIds.elementAt(i)).compareTo(id)==0) {
		    ChatEngine.lockedIds.removeElementAt(i);
		    break;
		}
	    }
	}
    }


    // Проверяет, находится ли id в заблокированном статусе
    boolean isLocked(long id) {
	String lid = id+"";
	for (int i=0;i<ChatEngine.lockedIds.size();i++) {
	    if (((String)ChatEngine.lockedIds.elementAt(i)).compareTo(lid)==0)
		return true;
	}
	return false;
    }


    // Загружает в память контакты, группы и заблокированные id
    void loadContactsAndGroups() {
	Message m;
	byte[] saved = swapStoreData(null,true); // Подгружаем контакты
	if (saved != null) {
	    m = new Message(); m.parse(saved);
	    ChatEngine.parseContactList(m);
	    for (int i=0;i<ChatEngine.contacts.size();i++) {
		Contact c = (Contact)ChatEngine.contacts.elementAt(i);
		// Bit value 8 is cleared and status is reset for every loaded contact, so states saved
		// from the previous session do not carry over.
		c.flags &= ~8;
		c.status = 0;
	    }
	}
	byte[] localBytes = swapStoreData(null,false);
	if (localBytes != null) {
	    m = new Message(); m.parse(localBytes);
	    ChatEngine.parseTopics(m,ChatEngine.topics);
	}
	loadLockedIds();
    }


    // Загружает сообщения из хранилища в указанную очередь
    void loadRecords(String store, Vector records) {
	int recordCount = countRecords(store);
	// The target vector is emptied even when the store does not exist, so a missing store gives an
	// empty list.
	records.setSize(0);

	if (tryOpenStore()) {
	    byte[] recordBytes;
	    for (int n=1;n<=recordCount;n++) {
		recordBytes = readRecordBytes(n);
		if (recordBytes!=null) {
		    Draft msg = new Draft();
		    Message r = new Message();
		    r.flags = 0;
		    r.parse(recordBytes);
		    ChatEngine.readRecord(r, msg);
		    // size holds the serialized length of the record in bytes.
		    msg.size = recordBytes.length;
		    records.addElement(msg);
		}
	    }
	    closeStore();
	}
    }


    // Загрузить сохраненные рассылки и черновики
    void loadDraftsAndMessages() {
	loadRecords(DRAFT_RECORD_STORE, ChatEngine.drafts);
	loadRecords(MESSAGE_RECORD_STORE, ChatEngine.recentRecords);
    }


    // Добавить/заменить черновик в хранилище
    public void saveDraft(Draft message, int index) {
	// A negative index appends a new draft. Otherwise vector position index maps to record id
	// index+1, which holds only while no draft record has been deleted from the store.
	if (index<0)
	    ChatEngine.drafts.addElement(message);
	else
	    ChatEngine.drafts.setElementAt(message, index);

	storeName = DRAFT_RECORD_STORE;
	openOrCreateStore();

	Message r = new Message();
	r.flags = 0;
	ChatEngine.writeFullRecord(r,message);
	if (index<0)
	    appendRecord(r.serialize(false));
	else
	    writeRecord(r.serialize(false),index+1);
	closeStore();
    }


    // Удаляет сообщение из списка последних
    public boolean removeMessage(long id) {
	for (int i=0;i<ChatEngine.recentRecords.size();i++) {
	    // Only the in-memory list is changed; the caller (the delete in MessageQueue) rewrites the
	    // message store when this returns true.
	    if (((Draft)ChatEngine.recentRecords.elementAt(i)).id==id) {
		ChatEngine.recentRecords.removeElementAt(i);
		return true;
	    }
	}
	return false;
    }


    // Перезаписывает заново все записи в хранилище
    void rewriteStore(String store, Vector source) {
	storeName = store;
	deleteStore();
	openOrCreateStore();
	for (int i = 0; i<source.size(); i++) {
	    Message r = new Message();
	    r.flags = 0;
	    ChatEngine.writeFullRecord(r,(Draft)source.elementAt(i));
	    appendRecord(r.serialize(false));
	}
	closeStore();
    }


    // Сохранить сообщение в кэше последних (не более 5)
    public void saveMessage(Draft draft) {
	ChatEngine.recentRecords.addElement(draft);
	storeName = MESSAGE_RECORD_STORE;
	openOrCreateStore();

	Message r = new Message();
	r.flags = 0;
	ChatEngine.writeFullRecord(r,draft);
	appendRecord(r.serialize(false));
	closeStore();

	boolean isCompress = false;
	// The cache keeps at most 5 messages, dropping the oldest first; with 6 in the list one is
	// removed and the whole store is rewritten so that record ids match the list again.
	while (ChatEngine.recentRecords.size()>5) {
	    ChatEngine.recentRecords.removeElementAt(0);
	    isCompress = true;
	}
	if (isCompress)
	    rewriteStore(MESSAGE_RECORD_STORE, ChatEngine.recentRecords);
    }


//#endregion

//#region РЕСУРСЫ, ССЫЛАЮЩИЕСЯ НА ЗАГРУЗКУ

    // Загрузить кэши, настройки и все остальное
    public void loadResources() {
        try {
            SplashCanvas.setText(lookupText("LOADCACHE"));
            loadDraftsAndMessages();

            SplashCanvas.setText(lookupText("LOADSETTINGS"));
            profileForm = new Settings2();
            options = new StringUtil();

			// Подготавливаем анимашку
			SplashCanvas.setText(lookupText("LOADGRAPH"));
			try {
				// The fallback image is loaded outside any try block, so if it is missing too the
				// outer handler shows an alert and loading stops.
				canvas.icon = Image.createImage("/cd_service/animlineh.png");
			} catch (Exception e) {
				canvas.icon = Image.createImage("/cd_service/r1.png");
			}
			animLine = canvas.icon;
			try {
				animLineAlt = Image.createImage("/cd_service/animlineh2.png");
			} catch (Exception e) {
				animLineAlt = animLine;
			}
			canvas.phase=1;
            
            // Определяем разрешение экрана
			ChatEngine.screenWidth = canvas.getWidth();
            ChatEngine.screenHeight = canvas.getHeight();
            ChatEngine.colorCount = Display.getDisplay(this).numColors(); // получаем количество цветов
            
			SplashCanvas.setText(lookupText("LOADREALSETTINGS"));
			profileForm.loadProfile();
			options.loadSettings();
			int code =0;

			// Вычисялем платформу
			platform = System.getProperty("microedition.platform");
            if (platform == null) { platform = ""; }
			String jpg = System.getProperty("video.snapshot.encodings");
            if (jpg == null) { jpg = ""; }
			jpg = jpg.toUpperCase();
			// The JPEG format is chosen when the camera snapshot encodings name either JPG or
			// JPEG, in any letter case; otherwise PNG is used.
			code = jpg.indexOf("JPG");
			if (code==-1)
				code = jpg.indexOf("JPEG");

			// Выбор формата кодирования
			if (code>=0)
				ChatEngine.photoFormat = "jpg";
			else
				ChatEngine.photoFormat = "png";
			
			// loginMissing is true when credentials are missing, so screen 29 is shown and the
			// ServerTask is not started.
			if (loginMissing) {
				mainScreen.showScreen(29,0);
				Display d = Display.getDisplay(this);
				d.setCurrent(mainScreen);
			} else {
				new ServerTask(true,0,0L,"",null,0,0,null);
				mainScreen.showScreen(0,0);
			}

        } catch (Exception ex) {
            showAlert(ex.toString(),ex.getMessage(),null);
        }
    }


    // Обработчик события при запуске приложения
    public void startApp() {
	// Считываем версию MIDlet
        appVersion = getAppProperty("MIDlet-Version");
        if (appVersion == null) { appVersion = ""; }
	announcedVersion = appVersion;

	loginMissing = loadAccount();

	try {
	    // On a resume after pauseApp the existing screen is shown again without reloading
	    // anything.
	    if (mainScreen != null) {
		mainScreen.active = true;
		Display.getDisplay(this).setCurrent(mainScreen);
		return;
	    }
	// Загрузка контактов и групп
	    loadContactsAndGroups();

	// Загрузка языка и строк
	    loadLanguage();
	    loadStrings();
	    ChatEngine.serverAddress = lookupText("MAINSERVER");
	    
	    mainScreen = new MenuCanvas();
		if (firstRun) {
			mainScreen.showScreen(17,0);
			Display.getDisplay(this).setCurrent(mainScreen);
			// The account store is deleted right after the first-run setup, so the next start
			// again counts as a first run unless it is saved elsewhere.
			storeName = ACCOUNT_RECORD_STORE;
			deleteStore();
		} else { // Обычный старт: ждем загрузки
			Display.getDisplay(this).setCurrent(new SplashCanvas());
			// Loading runs on a separate thread so that startApp returns quickly and the splash
			// screen can be drawn.
			new Thread(new Runnable() {
				public void run() {
					try {
						loadResources();
					} catch (Exception ex) {
						showAlert(ex.getMessage(), ex.toString(), null);
					}
				}
			}).start();
		}
	} catch (Exception ex) {
	    showAlert(ex.getMessage(), ex.toString(), null);
	}
    }
    
    
    public void pauseApp() {}
    
    
    public void destroyApp(boolean unconditional) {}
    
    
//#endregion

//#region ПРОЧИЕ ИНСТРУМЕНТЫ

    // Сохраняет пароль в записи 3 учетной записи либо стирает его,
    // если запись 3 настроек начинается с "Y"
    static void saveAccountPrefs() {
	storeName = SETTINGS_RECORD_STORE;
	openOrCreateStore();
	String dontSavePassword = readStringRecord(3);
	closeStore();
	storeName = ACCOUNT_RECORD_STORE;
	openOrCreateStore();
	// Record 3 of the settings store acts as a flag; a value starting with "Y" means the password
	// is not stored and is written as empty.
	if (!dontSavePassword.startsWith("Y"))
	    writeStringRecord(ChatEngine.getPassword(),3);
	else
	    writeStringRecord("",3);
	closeStore();
    }


    public static void reservedHook() {}


    // Сохраняет список заблокированных id
    static void saveLockedIds() {
	storeName = LOCK_RECORD_STORE;
	deleteStore();
	openOrCreateStore();
	for (int i=0;i<ChatEngine.lockedIds.size();i++)
	    appendStringRecord((String)ChatEngine.lockedIds.elementAt(i));
	closeStore();
    }


    // Сохраняет данные (если разрешено) и завершает приложение
    public static void shutdown() {
        ChatEngine.disconnect();
        // Any failure while saving aborts the remaining save steps, but the application still
        // exits.
        if (saveOnExit) {
            try {
                options.saveSettings();
                profileForm.saveProfile();
                saveAccountPrefs();
                reservedHook();
		saveLockedIds();
            } catch (Exception ex) {}
        }
        app.destroyApp(true);
	app.notifyDestroyed();
	// app is cleared after notifyDestroyed, so static helpers that use app must not run after
	// shutdown.
	app = null;
    }


// Конструктор

    public CDService() {
        // Ссылка на MIDlet
        app = this;
    }


//#endregion

}

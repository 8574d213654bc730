package cd_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAsksForLoginKeepsItAndReachesTheMainMenu() throws Exception {
        Emulator.login("79001112233", "alice1");
        // The first start opens in mode 17, the login, before reaching the main menu.
        assertEquals(17, Emulator.firstMode);
        assertEquals(0, CDService.mainScreen.screenMode);
        // the next start reads phone and password back from the account store
        assertFalse(CDService.app.loadAccount());
        assertEquals("79001112233", ChatEngine.loginName);
        assertEquals("alice1", ChatEngine.getPassword());
    }
}

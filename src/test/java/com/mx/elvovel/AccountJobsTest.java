package com.mx.elvovel;

import static org.junit.Assert.*;

import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;

import org.junit.Test;

public class AccountJobsTest extends JobTestBase {
    @Test
    public void a1LogInShowsMainScreenWithDevices() {
        loggedIn();
        assertFalse(MainLogic.getIns().getDevices().isEmpty());
    }
}

/*
 * Checks the silent path with no screens: getRandomUser has the server issue an account and stores
 * its name and password in CgAntiAddiction. login with those then signs in, calls continuePlay and
 * sets the user id to the account's uid. Each step answers true on success.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.KitTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NetRequestManagerTest extends KitTest {

    @Test
    public void silentRandomAccountThenSilentLoginContinuesPlay() {
        List<Boolean> answers = new ArrayList<>();
        NetRequestManager.getRandomUser(answers::add);
        drain();
        String name = CgAntiAddiction.getInstance().getUserName();
        assertEquals(List.of(true), answers);
        // The password is compared with the server's own record of the account it issued.
        assertEquals(routes.accounts.get(name).loginPassword, CgAntiAddiction.getInstance().getPwd());

        NetRequestManager.login(name, CgAntiAddiction.getInstance().getPwd(), answers::add);
        drain();
        assertEquals(List.of("continue"), events);
        assertEquals(List.of(true, true), answers);
        assertEquals(String.valueOf(routes.accounts.get(name).uid), CgAntiAddiction.getInstance().getUserId());
        // the password is still there for the next silent login, but not stored in the clear
        assertEquals(routes.accounts.get(name).loginPassword, CgAntiAddiction.getInstance().getPwd());
        // All values in the kit's preferences file are joined into one string, so the password
        // must not appear in any of them.
        String stored = activity.getSharedPreferences("ANTI_ADDICTION_SP_NAME", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains(routes.accounts.get(name).loginPassword));
    }
}

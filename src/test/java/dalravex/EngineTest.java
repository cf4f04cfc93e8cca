/*
 * Robolectric tests that hand still photos to the ID-card, bank-card and other-card managers and
 * check what comes back through their callbacks. Every callback appends to the shared results
 * list, so each assertion reads results by index in the order the callbacks fired. The engine is
 * started on a fresh activity before each test and finished after it. The managers are singletons
 * reached through getInstance. The last test swaps in a camera shadow that rejects its parameters,
 * to check that the scan entry points report denial without starting a page.
 */
package dalravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Parcelable;

import dalravex.bankcard.BankManager;
import dalravex.bankcard.EXBankCardInfo;
import dalravex.bankcard.PhotoCallBack;
import dalravex.cardrec.RecCardManager;
import dalravex.cardrec.Status;
import dalravex.engine.EngineManager;
import dalravex.exocrengine.CardInfo;
import dalravex.exocrengine.EXDRCardResult;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.IDCardManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * Filled in callback order. JUnit makes a new test instance for each test method, so each test
     * starts with an empty list.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Shared ID-card callback: a success adds the result and a failure adds the bitmap the manager
     * handed back, so a failure is told apart by the element's type.
     */
    private final IDCardManager.PhotoCallBack idCallBack = new IDCardManager.PhotoCallBack() {
        public void onPhotoRecSuccess(EXIDCardResult result) { results.add(result); }
        public void onPhotoRecFailed(Bitmap bitmap) { results.add(bitmap); }
    };

    @Before
    public void startEngine() {
        EngineManager.getInstance().initEngine(Robolectric.buildActivity(Activity.class).get());
    }

    @After
    public void endEngine() {
        EngineManager.getInstance().finishEngine();
    }

    @Test
    public void idCardPhotoGivesTheCardAndABlankOneGivesThePhotoBack() throws Exception {
        // recPhoto answers synchronously: the callback has run before the next line, so
        // results.get(0) is already filled.
        IDCardManager.getInstance().recPhoto(Cards.card(Cards.PORTRAIT), idCallBack);
        EXIDCardResult card = (EXIDCardResult) results.get(0);
        assertEquals(1, card.type);
        assertEquals("张三", card.name);
        assertEquals("110101199001011234", card.cardnum);
        assertEquals("北京市东城区景山前街4号", card.address);
        assertTrue(card.stdCardIm.getWidth() < 800);

        Bitmap blank = Cards.card(null);
        IDCardManager.getInstance().recPhoto(blank, idCallBack);
        // A photo with nothing to read fails, and the callback gets the very bitmap that was
        // passed in, which assertSame checks.
        assertSame(blank, results.get(1));

        // The async call reports on another thread, so the latch waits for it. The failure branch
        // also counts down, so a failed run ends the wait at once and then fails at results.get(2)
        // instead of timing out.
        CountDownLatch done = new CountDownLatch(1);
        IDCardManager.getInstance().recPhotoAsync(Cards.card(Cards.EMBLEM), new IDCardManager.PhotoCallBack() {
            public void onPhotoRecSuccess(EXIDCardResult result) { results.add(result); done.countDown(); }
            public void onPhotoRecFailed(Bitmap bitmap) { done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        EXIDCardResult back = (EXIDCardResult) results.get(2);
        // Type 2 here and type 1 above tell the emblem side from the portrait side.
        assertEquals(2, back.type);
        assertEquals("2015.01.01-2035.01.01", back.validdate);
    }

    @Test
    public void anEndedEngineRecognisesNothing() {
        // With the engine finished, recognition fails and the same photo is handed back. @After
        // then calls finishEngine a second time.
        EngineManager.getInstance().finishEngine();
        Bitmap card = Cards.card(Cards.PORTRAIT);
        IDCardManager.getInstance().recPhoto(card, idCallBack);
        assertSame(card, results.get(0));
    }

    @Test
    public void bankCardPhotoGivesItsNumberAndTheTableItsBank() {
        // Bank-card callbacks have the same shape: info on success, the photo on failure.
        PhotoCallBack callBack = new PhotoCallBack() {
            public void onPhotoRecSuccess(EXBankCardInfo info) { results.add(info); }
            public void onPhotoRecFailed(Bitmap bitmap) { results.add(bitmap); }
        };
        Context context = RuntimeEnvironment.getApplication();
        BankManager.getInstance().recPhoto(Cards.card(Cards.BANK), callBack, context);
        // The recognised number is the code's text itself, so it equals the string the test card
        // was made from.
        assertEquals(Cards.BANK, ((EXBankCardInfo) results.get(0)).strNumbers);
        Bitmap notACard = Cards.card(Cards.PORTRAIT);
        BankManager.getInstance().recPhoto(notACard, callBack, context);
        assertSame(notACard, results.get(1));

        EXBankCardInfo info = BankManager.getInstance().QueryBankInfo(Cards.BANK);
        assertEquals("中国工商银行", info.strBankName);
        assertEquals("牡丹灵通卡", info.strCardName);
        assertEquals("借记卡", info.strCardType);
        // the licence check refuses, which is only logged
        assertEquals("中国农业银行", BankManager.getInstance().QueryBankInfo("6228480012345678", context).strBankName);
        // No table prefix matches 400012, so the query gives null.
        assertNull(BankManager.getInstance().QueryBankInfo("4000123412341234"));
        assertEquals("standin-1.0", BankManager.getInstance().getKernelVersion());
    }

    @Test
    public void otherCardPhotosGiveTheCommonAndTheTypeOwnResult() {
        RecCardManager.PhotoCallBack callBack = new RecCardManager.PhotoCallBack() {
            public void onPhotoRecSuccess(CardInfo cardInfo) { results.add(cardInfo); }
            public void onPhotoRecParticularSuccess(Parcelable cardsResult) { results.add(cardsResult); }
            public void onPhotoRecFailed(Bitmap image) { results.add(image); }
        };
        // For the other-card manager, one success fires two callbacks: the common CardInfo first
        // (index 0), then the type's own result (index 1).
        RecCardManager.getInstance().recPhoto(callBack, Cards.card(Cards.LICENCE), RecCardManager.cardType.DALRAVEXCardTypeDRCARD);
        assertEquals("李四", ((CardInfo) results.get(0)).getField("name"));
        assertEquals("C1", ((EXDRCardResult) results.get(1)).drivetype);

        // Index 3, because this ID card's CardInfo took index 2.
        RecCardManager.getInstance().recPhoto(callBack, Cards.card(Cards.PORTRAIT), RecCardManager.cardType.DALRAVEXCardTypeIDCARD);
        assertEquals("110101199001011234", ((EXIDCardResult) results.get(3)).cardnum);

        // a driving licence is no ID card
        Bitmap licence = Cards.card(Cards.LICENCE);
        RecCardManager.getInstance().recPhoto(callBack, licence, RecCardManager.cardType.DALRAVEXCardTypeIDCARD);
        assertSame(licence, results.get(4));
    }

    /** A camera that opens but refuses its own parameters */
    @Implements(Camera.class)
    public static class ShadowRefusingCamera extends ShadowCamera {
        /**
         * Static so that the test can reach the shadows Robolectric creates for each opened
         * camera. Each refusal is recorded before throwing.
         */
        static final List<ShadowRefusingCamera> refused = new ArrayList<>();

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            refused.add(this);
            throw new RuntimeException("parameters refused");
        }
    }

    @Test
    @Config(shadows = ShadowRefusingCamera.class)
    public void aCameraThatRefusesItsParametersIsDeniedAndReleased() throws Exception {
        // A set-up activity serves as the caller, the one that would start the scan page.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BankManager.getInstance().setView(null);
        // The bank and ID entry points get null callbacks, so only the other-card callback can
        // record the denial.
        BankManager.getInstance().recognize((dalravex.bankcard.DataCallBack) null, caller);
        IDCardManager.getInstance().setView(null);
        Thread.sleep(1000);
        IDCardManager.getInstance().recognizeWithSide((IDCardManager.IDCallBack) null, caller, true);
        RecCardManager.getInstance().recognize(new dalravex.cardrec.DataCallBack() {
            public void onRecSuccess(Status status, CardInfo cardInfo) { }
            public void onRecParticularSuccess(Status status, Parcelable cardsResult) { }
            public void onRecCanceled(Status status) { }
            public void onRecFailed(Status status, Bitmap bitmap) { }
            public void onCameraDenied() { results.add("denied"); }
        }, caller, RecCardManager.cardType.DALRAVEXCardTypeDRCARD);
        // Exactly one denial, from the only non-null callback, and no scan activity was started.
        assertEquals(List.of("denied"), results);
        assertNull(shadowOf(caller).getNextStartedActivity());
        // One refused camera for each of the three entry points, and each one was released after
        // the refusal.
        assertEquals(3, ShadowRefusingCamera.refused.size());
        for (ShadowCamera camera : ShadowRefusingCamera.refused) {
            assertTrue(camera.isReleased());
        }
    }
}

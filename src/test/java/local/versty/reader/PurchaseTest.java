/*
 * Checks the sandbox purchase flow from the details: order, payment, reading an unlocked chapter,
 * the purchase list, refund and relock, and a refused payment without the sandbox.
 */
package local.versty.reader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchaseTest extends Screen {
    @Test
    public void sandboxPaymentUnlocksThePackAndARefundLocksItAgain() throws Exception {
        // Without sandbox purchases the payment is refused, as the second test shows.
        SERVER.setSandboxPurchases(true);
        signIn();
        launch();
        open("Дальняя дорога");
        click("Купить главы");
        see("Деньги не списываются.");
        // The first confirmation creates the order and the second pays it.
        confirm();
        see("Ожидает оплаты");
        assertTrue(shows("Заказ …"));
        confirm();
        toast("Оплачено");
        see("₽ · Оплачено");
        // Chapter 3 of the paid pack now opens its text.
        row(3, "Всадники");
        see("Двое всадников догнали их");
        activity.onBackPressed();
        activity.onBackPressed();
        click("Аккаунт");
        click("Мои покупки");
        click("₽ · Оплачено");
        click("Открыть");
        see("₽ · Оплачено");
        activity.onBackPressed();
        click("Аккаунт");
        click("Мои покупки");
        click("₽ · Оплачено");
        // The test-only refund relocks the pack, so the details again offer to buy it and show
        // chapter 3 as locked.
        click("Вернуть (тест)");
        see("Главы пакета снова закроются.");
        confirm();
        toast("Возвращено");
        see("Купить главы");
        list().setSelection(2);
        see("Глава 3 · Всадники\nЗакрыта");
    }

    @Test
    public void withoutTheSandboxThePaymentIsRefused() throws Exception {
        // The order is still created without the sandbox; only the payment step fails.
        signIn();
        launch();
        open("Дальняя дорога");
        click("Купить главы");
        confirm();
        see("Ожидает оплаты");
        confirm();
        toast("Не удалось выполнить покупку.");
    }
}

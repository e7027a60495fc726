/*
 * Builds a small two-table database through a typed helper subclass to test typed tables. Customer
 * and Order declare annotated fields, with an auto-incremented integer key, and Order holds a
 * Customer in its customer column. The first test inserts only the order and checks that its new
 * customer was saved and its key stored in that column. The second checks that the static
 * emptyTables call removes rows from both tables, whose names in the queries follow the table
 * class names.
 */
package nz.co.meldavia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The typed tables on a small database of their own: an order that references a customer.
 */
@RunWith(RobolectricTestRunner.class)
public class JSATypedDbBaseTest {

    public static class Customer {
        /**
         * The key is an Integer, so a new item starts with a null id until it is saved.
         */
        @JSATypedDbBase.DatabaseColumn(isPrimaryKeyAutoIncremented = true)
        public Integer id;
        @JSATypedDbBase.DatabaseColumn
        public String name;
    }

    public static class Order {
        @JSATypedDbBase.DatabaseColumn(isPrimaryKeyAutoIncremented = true)
        public Integer id;
        /**
         * A field whose type is another model class; the first test shows its key is what gets
         * stored.
         */
        @JSATypedDbBase.DatabaseColumn
        public Customer customer;
    }

    public static class CustomerTable extends JSATypedDbBase<Customer> {
        public CustomerTable(JSATypedDbHelper helper) {
            super(helper, Customer.class, 1);
        }
    }

    public static class OrderTable extends JSATypedDbBase<Order> {
        public OrderTable(JSATypedDbHelper helper) {
            super(helper, Order.class, 1);
        }
    }

    public static class Helper extends JSATypedDbHelper {
        public Helper() {
            // A database named "orders" at version 1, with no cursor factory.
            super(RuntimeEnvironment.getApplication(), "orders", null, 1);
        }

        @Override
        protected Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int version) {
            // Each model class maps to its table; the tests ask for tables by these class keys.
            Map<Class<?>, JSATypedDbBase<?>> map = new HashMap<Class<?>, JSATypedDbBase<?>>();
            map.put(Customer.class, new CustomerTable(this));
            map.put(Order.class, new OrderTable(this));
            return map;
        }
    }

    @Test
    public void savingAnItemThatReferencesANewItemStoresTheNewItemsKey() {
        Helper helper = new Helper();
        Order order = new Order();
        order.customer = new Customer();
        order.customer.name = "Ann";

        // Only the order is inserted; the customer is never saved on its own.
        helper.getTable(Order.class).insertItem(order, helper.getWritableDatabase());

        // A non-null id on the customer object shows the nested insert wrote the new key back.
        assertNotNull(order.customer.id);
        // The raw column is read as a string to compare it with the customer's key.
        Cursor cursor = helper.getWritableDatabase().rawQuery("SELECT customer FROM OrderTable WHERE id = ?", new String[] { String.valueOf(order.id) });
        try {
            cursor.moveToFirst();
            assertEquals(String.valueOf(order.customer.id), cursor.getString(0));
        } finally {
            // Closing in finally frees the cursor even if an assertion fails.
            cursor.close();
        }
    }

    @Test
    public void emptyTablesDeletesTheRowsOfEveryTable() {
        Helper helper = new Helper();
        SQLiteDatabase db = helper.getWritableDatabase();
        Order order = new Order();
        // A customer with no name still produces a row, giving both tables content to delete.
        order.customer = new Customer();
        helper.getTable(Order.class).insertItem(order, db);

        JSADbBase.emptyTables(db);

        assertEquals(0, DatabaseUtils.queryNumEntries(db, "OrderTable"));
        // Both tables are emptied, including the one only filled through the nested insert.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "CustomerTable"));
    }
}

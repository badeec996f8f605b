/*
 * Keeps the app's SQLite store of library books and of preview builders, and turns their rows into
 * list items. onCreate builds both tables and seeds four reference books when the book table is
 * empty. onUpgrade drops both tables and runs onCreate again, so every stored user row is lost on
 * a version change. Most reads and writes share one cached handle, mDatabase, which onCreate sets,
 * the read, insert and update paths open lazily, and close clears. getBookList selects rows by
 * their isReference text ('true', 'false' or 'SaveOnDevice'), then checkDatabaseValidation deletes
 * user rows whose folder or book.xml is no longer on storage.
 */
package net.jalsavo.bookjamstorybook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.list.Item;
import net.jalsavo.list.LibraryEntryItem;
import net.jalsavo.list.PreviewEntryItem;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG ="DatabaseHelper";
    /**
     * Used to resolve both table names from string resources; it is the context given to the
     * constructor.
     */
    private Context mContext = null;
    /**
     * Handle shared by the methods below. deleteFromDatabase and removeAllMyBooks do nothing while
     * it is null, so they act only after onCreate, a read, an insert or an update has set it.
     */
    private SQLiteDatabase mDatabase = null;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

        super(context,name,factory,version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d(TAG,"called onCreate");
        // Must be set before insertDefaultReferenceBook runs. Its inserts go through
        // insertToDatabase, which would otherwise call getReadableDatabase while the helper is
        // still creating this same database.
        mDatabase = db;
        // Both tables must exist before seeding; the seed step checks and fills only the book
        // table.
        createBuilderTable(db);
        createBookTable(db);
        insertDefaultReferenceBook(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG,"called onUpgrade");
        
        // Dropping rather than migrating discards every imported book and builder row. onCreate
        // then recreates the tables and reinserts the four reference books, because the book table
        // is empty again.
        db.execSQL("DROP TABLE IF EXISTS " + mContext.getString(R.string.database_book_table));
        db.execSQL("DROP TABLE IF EXISTS " + mContext.getString(R.string.database_builder_table));
        
        onCreate(db);
	}
        
	/**
	 * Every column is text. bookPath is the primary key, so a second row with the same path is
	 * refused. isReference holds 'true', 'false' or 'SaveOnDevice', the three values that the
	 * queries and removeAllMyBooks filter on.
	 */
	private void createBookTable(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE IF NOT EXISTS "
                + mContext.getString(R.string.database_book_table)
                + " ("
                + "platform" + " VARCHAR, "
                + "platformName" + " VARCHAR, "
                + "osVersion" + " VARCHAR, "
                + "builderVersion" + " VARCHAR, "
                + "token" + " VARCHAR, "
                + "userID" + " VARCHAR, "
                + "bookTitle" + " VARCHAR, "
                + "bookAuthor" + " VARCHAR, "
                + "bookPath" + " VARCHAR primary key, "
                + "bookThumbnailPath" + " VARCHAR, "
                + "downloadDate" + " VARCHAR, "
                + "bookID" + " VARCHAR, "
                + "description" + " VARCHAR, "
                + "isReference" + " VARCHAR"
                + ");");
	}
        /**
         * ipAddress is the primary key, so there is one row per builder address. authorized and
         * blocked are stored as text, and getBuilderList turns them back into booleans.
         */
        private void createBuilderTable(SQLiteDatabase db) {
            
		db.execSQL("CREATE TABLE IF NOT EXISTS "
                + mContext.getString(R.string.database_builder_table)
                + " ("
                + "deviceName" + " VARCHAR, "
                + "previewDate" + " VARCHAR, "
                + "ipAddress" + " VARCHAR primary key, "
                + "builderVersion" + " VARCHAR, "
                + "platformName" + " VARCHAR, "
                + "authorized" + " VARCHAR, "
                + "blocked" + " VARCHAR"
                + ");");
	}
        /**
         * Reads every builder row into a PreviewEntryItem, in the order the query returns them.
         * Only the exact text 'true' counts as authorized or blocked; any other value reads as
         * false. An empty table gives an empty list.
         */
        public ArrayList<Item> getBuilderList(){
            
                // Opens the shared handle lazily, so this works before any other method has
                // touched the database.
                if(mDatabase == null)
                    mDatabase = this.getReadableDatabase();
                
                ArrayList<Item> builders = new ArrayList<Item>();
                Cursor cursor = mDatabase.rawQuery("SELECT * FROM "+mContext.getString(R.string.database_builder_table),null);
                // On zero rows the loop is skipped, and the cursor is still closed below.
                if(cursor.getCount()>0){
                            
                            cursor.moveToFirst();
                            while(!cursor.isAfterLast()){
                                
                                String deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
                                String previewDate = cursor.getString(cursor.getColumnIndex("previewDate"));
                                String ipAddress = cursor.getString(cursor.getColumnIndex("ipAddress"));
                                String builderVersion = cursor.getString(cursor.getColumnIndex("builderVersion"));
                                String platformName = cursor.getString(cursor.getColumnIndex("platformName"));
                                String authorized = cursor.getString(cursor.getColumnIndex("authorized"));
                                String blocked = cursor.getString(cursor.getColumnIndex("blocked"));
                                boolean isAuthorized = false, isBlocked = false;
                                if(authorized.equals("true")){
                                    isAuthorized = true;
                                }
                                if(blocked.equals("true")){
                                    isBlocked = true;
                                }
                                builders.add(new PreviewEntryItem(deviceName, previewDate, ipAddress,
                                        builderVersion, platformName,
                                        isAuthorized, isBlocked));
                                 
                                cursor.moveToNext();
                            }
                }
                cursor.close();
                return builders;
        }
        /**
         * Passing true selects only reference rows ('true'); passing false selects user rows
         * marked 'false' or 'SaveOnDevice'. Example: with the four seeded books and one imported
         * book, true gives four items and false gives one, or none if that book's folder has gone.
         */
        public ArrayList<Item> getBookList(boolean willQueryReferBook){
            
                if(mDatabase == null)
                    mDatabase = this.getReadableDatabase();
                
                ArrayList<Item> books = new ArrayList<Item>();
                String queryString = "SELECT * FROM "+mContext.getString(R.string.database_book_table)+" where isReference='true'";
                if(!willQueryReferBook)
                    queryString = "SELECT * FROM "+mContext.getString(R.string.database_book_table)+" where isReference='false' or isReference='SaveOnDevice'";
                
                Cursor cursor = mDatabase.rawQuery(queryString,null);
                if(cursor.getCount()>0){
                            
                            cursor.moveToFirst();
                            while(!cursor.isAfterLast()){
                                
                                String platform = cursor.getString(cursor.getColumnIndex("platform"));
                                String platformName = cursor.getString(cursor.getColumnIndex("platformName"));
                                String osVersion = cursor.getString(cursor.getColumnIndex("osVersion"));
                                String builderVersion = cursor.getString(cursor.getColumnIndex("builderVersion"));
                                String token = cursor.getString(cursor.getColumnIndex("token"));
                                String userID = cursor.getString(cursor.getColumnIndex("userID"));
                                String bookTitle = cursor.getString(cursor.getColumnIndex("bookTitle"));
                                String bookAuthor = cursor.getString(cursor.getColumnIndex("bookAuthor"));
                                String bookPath = cursor.getString(cursor.getColumnIndex("bookPath"));
                                String bookThumbnailPath = cursor.getString(cursor.getColumnIndex("bookThumbnailPath"));
                                String downloadDate = cursor.getString(cursor.getColumnIndex("downloadDate"));
                                String bookID = cursor.getString(cursor.getColumnIndex("bookID"));
                                String description = cursor.getString(cursor.getColumnIndex("description"));
                                // Maps the three-valued text onto two flags: 'true' sets
                                // isReference, 'SaveOnDevice' sets isDeviceSaved, and 'false'
                                // leaves both unset.
                                String referenced = cursor.getString(cursor.getColumnIndex("isReference"));
                                boolean isReference = false;
                                boolean isDeviceSaved = false;
                                if(referenced.equals("true"))
                                    isReference = true;
                                if(referenced.equals("SaveOnDevice"))
                                    isDeviceSaved = true;
                                books.add(new LibraryEntryItem(platform, platformName,
                                        osVersion, builderVersion, token, userID, bookTitle, bookAuthor,
                                        bookPath, bookThumbnailPath, downloadDate, bookID, 
                                        description, isReference, isDeviceSaved));
                                 
                                cursor.moveToNext();
                            }
                }
                // Runs after all rows are read, so the returned list already lacks the rows it
                // deletes. For a reference query it changes nothing, because every item is
                // skipped.
                checkDatabaseValidation(books);
                cursor.close();
                return books;
        }
        /**
         * Requires every item to be a LibraryEntryItem, as getBookList builds them; any other Item
         * makes the cast throw. A stale book is removed from the table, matched by token, and from
         * the list through the iterator, so the caller gets the cleaned list.
         */
        public void checkDatabaseValidation(ArrayList<Item> books){
            
            // Drops non-reference books whose folder or book.xml no longer exists
            Iterator<Item> iterator = books.iterator();
            while(iterator.hasNext()){
                
                                Item item = iterator.next();
                                LibraryEntryItem book = (LibraryEntryItem)item;
                                // Reference books are never checked or deleted here.
                                if(book.isReference)
                                    continue;
                                File root = new File(book.bookPath);
                                if(root==null || !root.exists() || !root.isDirectory()){
                                    // sqlEscapeString quotes the token before it goes into the
                                    // where clause, so any quotes inside it stay part of the
                                    // value. Every row with that token is deleted.
                                    deleteFromDatabase(mContext.getString(R.string.database_book_table), "token = "+DatabaseUtils.sqlEscapeString(String.valueOf(book.token)), null);
                                    iterator.remove();
                                    continue;
                                }
                                // This is plain string concatenation, so bookPath must end in a
                                // separator. For example, 'books/a/' gives 'books/a/book.xml',
                                // while 'books/a' would give 'books/abook.xml'.
                                File file = new File(book.bookPath+"book.xml");
                                if(file==null || !file.exists()){
                                    deleteFromDatabase(mContext.getString(R.string.database_book_table), "token = "+DatabaseUtils.sqlEscapeString(String.valueOf(book.token)), null);
                                    iterator.remove();
                                    continue;
                                }
            }
        }
        /**
         * Seeds only when the book table has no rows at all, whether reference or user rows. The
         * four rows use relative folder names as bookPath, which also serve as their primary keys.
         */
        public void insertDefaultReferenceBook(SQLiteDatabase db){
            
            // Counts rows through the db argument rather than mDatabase, because this method is
            // called with the database that onCreate receives.
            Cursor cursor = db.rawQuery("SELECT * FROM "+mContext.getString(R.string.database_book_table),null);
            if(cursor.getCount()>0){
                
                cursor.close();
            }else{
                cursor.close();
                
                LibraryEntryItem book1 = new LibraryEntryItem("Mac", "platformName", "os", "2.7.03",
                                          "ref_token_1", "samples@storybook.example", "Sample Book", "Storybook Studio", "samplebook1/",
                                          "samplebook1/popo-mdpi.png", "2013-10-20", "idddd1", "This book shows examples of effects you can achieve using different actions on FlyingCat.", 
                    true, false);
                LibraryEntryItem book2 = new LibraryEntryItem("Mac", "platformName", "os", "2.7.03",
                                          "ref_token_2", "samples@storybook.example", "Tips and Tricks 1 : Fire", "Storybook Studio", "tip1firebook/",
                                          "tip1firebook/fire.png", "2013-10-20", "idddd2", "In this book you can see what a \"candle/fire effect\", created using different actions in FlyingCat, looks like.", 
                    true, false);
                LibraryEntryItem book3 = new LibraryEntryItem("Mac", "platformName", "os", "2.7.03",
                                          "ref_token_3", "samples@storybook.example", "Tips and Tricks 2 : Night and day", "Storybook Studio", "tip2nightanddaybook/",
                                          "tip2nightanddaybook/daynight.png", "2013-10-20", "idddd3", "In this book you can see what a \"night/day effect\", created using different actions in FlyingCat, looks like.", 
                    true, false);
                LibraryEntryItem book4 = new LibraryEntryItem("Mac", "platformName", "os", "2.7.03",
                                          "ref_token_4", "samples@storybook.example", "Tips and Tricks 3 : Bottle", "Storybook Studio", "tip3bottlebook/",
                                          "tip3bottlebook/bottle.png", "2013-10-20", "idddd4", "In this book you can see the  what the \"bottle effect\" ,created using different actions in FlyingCat, looks like.", 
                    true, false);
                ArrayList<LibraryEntryItem> refBooks = new ArrayList<LibraryEntryItem>();
                refBooks.add(book1);
                refBooks.add(book2);
                refBooks.add(book3);
                refBooks.add(book4);

                // Each insert goes through insertToDatabase, in its own transaction on mDatabase.
                // A failed insert is only logged, and the remaining books are still tried.
                for(LibraryEntryItem item : refBooks){
                            
                            ContentValues newValues = new ContentValues();
                            newValues.put("platform", item.platform);
                            newValues.put("platformName", item.platformName);
                            newValues.put("osVersion", item.osVersion);
                            newValues.put("builderVersion", item.builderVersion);
                            newValues.put("token", item.token);
                            newValues.put("userID", item.userID);
                            newValues.put("bookTitle", item.bookTitle);
                            newValues.put("bookAuthor", item.bookAuthor);
                            newValues.put("bookPath", item.bookPath);
                            newValues.put("bookThumbnailPath", item.bookThumbnailPath);
                            newValues.put("downloadDate", item.downloadDate);
                            newValues.put("bookID", item.bookID);
                            newValues.put("description", item.description);
                            // Written as literal text rather than taken from item.isReference, so
                            // the row matches getBookList's 'true' query.
                            newValues.put("isReference", "true");
                            insertToDatabase(mContext.getString(R.string.database_book_table), null, newValues);
                }
            }
            
        }
	/**
	 * Maps the parsed book keys onto the columns and inserts one user row; an absent key stores
	 * null. An empty map inserts nothing and returns false. If the bookPath is already in the
	 * table, the primary key is broken, insert gives -1 and the result is false.
	 */
	public boolean insertHashmap(HashMap<String,String> hashmap){
            
                boolean ret = false;
                if(!hashmap.isEmpty()){
                        
                        ContentValues newValues = new ContentValues();
                        newValues.put("platform", hashmap.get("Platform"));
                        newValues.put("platformName", hashmap.get("Name"));
                        newValues.put("osVersion", hashmap.get("OS"));
                        newValues.put("builderVersion", hashmap.get("Ver"));
                        newValues.put("token", hashmap.get("Token"));
                        newValues.put("userID", hashmap.get("Id"));
                        newValues.put("bookTitle", hashmap.get("Title"));
                        newValues.put("bookAuthor", hashmap.get("Author"));
                        newValues.put("bookPath", hashmap.get("bookPath"));
                        newValues.put("bookThumbnailPath", hashmap.get("Thumbnail"));
                        newValues.put("downloadDate", hashmap.get("downloadDate"));
                        newValues.put("bookID", hashmap.get("Target"));
                        newValues.put("description", hashmap.get("Description"));
                        // New imports are always user books. removeAllMyBooks deletes this value
                        // and 'SaveOnDevice'.
                        newValues.put("isReference", "false");
                        
                        ret = insertToDatabase(mContext.getString(R.string.database_book_table), null, newValues);

                }
                return ret;
	}
        /**
         * Uses the same key mapping as insertHashmap, but rewrites the existing row whose bookPath
         * equals the map's bookPath, including resetting isReference to 'false'. The result comes
         * from updateToDatabase, so it is true even when no row had that path.
         */
        public boolean updateHashmap(HashMap<String,String> hashmap){
            
                boolean ret = false;
                if(!hashmap.isEmpty()){
                        
                        ContentValues newValues = new ContentValues();
                        newValues.put("platform", hashmap.get("Platform"));
                        newValues.put("platformName", hashmap.get("Name"));
                        newValues.put("osVersion", hashmap.get("OS"));
                        newValues.put("builderVersion", hashmap.get("Ver"));
                        newValues.put("token", hashmap.get("Token"));
                        newValues.put("userID", hashmap.get("Id"));
                        newValues.put("bookTitle", hashmap.get("Title"));
                        newValues.put("bookAuthor", hashmap.get("Author"));
                        newValues.put("bookPath", hashmap.get("bookPath"));
                        newValues.put("bookThumbnailPath", hashmap.get("Thumbnail"));
                        newValues.put("downloadDate", hashmap.get("downloadDate"));
                        newValues.put("bookID", hashmap.get("Target"));
                        newValues.put("description", hashmap.get("Description"));
                        newValues.put("isReference", "false");
                        
                        // If the map has no bookPath, String.valueOf turns it into the text
                        // 'null', which is then quoted like any other value.
                        ret = updateToDatabase(mContext.getString(R.string.database_book_table), "bookPath = "+DatabaseUtils.sqlEscapeString(String.valueOf(hashmap.get("bookPath"))), newValues);
                }
                return ret;
	}
	/**
	 * A null whereClause updates every row of the table. The result is true whenever update does
	 * not return -1, including when no row matched (count 0).
	 */
	public boolean updateToDatabase(String table, String whereClause, ContentValues values){
            
                boolean ret = false;
                try {
                    
                        Log.d(TAG, "updateDatabase ");
                        if(mDatabase ==null)
                            mDatabase = this.getReadableDatabase();
                        mDatabase.beginTransaction();
                        // whereArgs is null, so the whereClause must already carry its values
                        // quoted, as updateHashmap does with sqlEscapeString.
                        long updateReturn = mDatabase.update(table, values, whereClause, null);
                        mDatabase.setTransactionSuccessful();
                        mDatabase.endTransaction();
                        if(updateReturn != -1)
                            ret = true;
                    
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
	}
	/**
	 * Returns true only when insert gives a row ID. SQLiteDatabase.insert reports constraint
	 * failures, such as a duplicate bookPath, by returning -1, and any thrown exception is caught
	 * and printed, so both cases give false.
	 */
	public boolean insertToDatabase(String table, String nullColumnHack, ContentValues values){
            
                boolean ret = false;
                try {
                    
                        Log.d(TAG, "insertDatabase ");
                        if(mDatabase ==null)
                            mDatabase = this.getReadableDatabase();
                        // When reached from onCreate through insertDefaultReferenceBook, this
                        // transaction nests inside the one the helper holds while creating the
                        // database.
                        mDatabase.beginTransaction();
                        long insertRet = mDatabase.insert(table, nullColumnHack, values);
                        mDatabase.setTransactionSuccessful();
                        mDatabase.endTransaction();
                        if(insertRet != -1)
                            ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
	}
	/**
	 * whereArgs fill the '?' placeholders in whereClause; callers in this class pass null and use
	 * escaped literals instead. Nothing is returned, so a caller cannot tell how many rows were
	 * removed.
	 */
	public void deleteFromDatabase(String table, String whereClause, String[] whereArgs){
            
                Log.d(TAG, "deleteDatabase ");
                if(mDatabase!=null){
                    mDatabase.beginTransaction();
                    mDatabase.delete(table, whereClause,whereArgs);
                    mDatabase.setTransactionSuccessful();
                    mDatabase.endTransaction();
                }
	}
        /**
         * Removes the rows marked 'false' and the 'SaveOnDevice' rows; reference rows are kept. Like
         * deleteFromDatabase, it is a no-op before the database is opened.
         */
        public void removeAllMyBooks(){
            
                Log.d(TAG, "removeAllMyBooks");
                if(mDatabase!=null){
                    // Both deletes run in one transaction, so the 'false' rows and the
                    // 'SaveOnDevice' rows are committed together.
                    mDatabase.beginTransaction();
                    mDatabase.execSQL("DELETE FROM "+mContext.getString(R.string.database_book_table)
                                        + " where isReference='false'");
                    mDatabase.execSQL("DELETE FROM "+mContext.getString(R.string.database_book_table)
                                        + " where isReference=?", new Object[]{"SaveOnDevice"});
                    mDatabase.setTransactionSuccessful();
                    mDatabase.endTransaction();
                }
        }
        /**
         * Closes the cached handle, if one was opened, and forgets it, so that a later call opens the
         * database again.
         */
        @Override
        public void close(){
            
                if(mDatabase!=null){
                    
                        mDatabase.close();
                        mDatabase = null;
                }
                super.close();
        }

}

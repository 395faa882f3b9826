/*
 * Keeps a marketplace in one SQLite database: wallets, shops, offers with item stock, baskets, a
 * delivery inbox, team roles, coupons, loyalty discounts, reviews and bank transfers. Every public
 * change runs inside tx on the single shared connection, so it commits or rolls back as a unit,
 * and reads synchronize on the same instance. Item movement outside the database is done in two
 * steps: a prepare call records a PREPARED or CLAIMING row, the caller performs the in-world
 * action, and a finish call settles the row. Rows still in those states at startup move to REVIEW,
 * and staff settle them through recovery, resolve and settleTransfer. A purchase goes from quote
 * to purchase, and the quoted revision, price and total are checked again before any money moves.
 */
package com.caltalin.market.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Holds one JDBC connection for its whole life, and close releases it. Public methods are either
 * synchronized or run through the synchronized tx, so calls from several threads run one at a time
 * on an instance.
 */
public final class Market implements AutoCloseable {
    public record Shop(long id, String owner, String name, String description, String category, String theme, boolean open) {}
    /**
     * owner and shopName come from the joined shops row, not from the offers table. revision rises
     * on every price change and on close, so an old quote can be detected.
     */
    public record Offer(long id, long shop, String owner, String shopName, String name, String material, byte[] item, long price, int stock, int revision, boolean active) {}
    /**
     * revision and price record what the buyer was shown; calculate rejects the line if either
     * differs from the current offer.
     */
    public record Line(long offer, int quantity, int revision, long price) {}
    /**
     * expires is in epoch milliseconds. The id also becomes the receipt id, so calling purchase
     * again with the same quote returns the stored receipt.
     */
    public record Quote(String id, String buyer, List<Line> lines, String coupon, long total, long expires) {}
    public record Receipt(String id, long total, long fee) {}
    /**
     * claimQuantity is the amount reserved by prepareClaim while state is CLAIMING, and 0
     * otherwise.
     */
    public record Parcel(long id, String owner, byte[] item, int quantity, String state, int claimQuantity) {}
    /**
     * state goes from PREPARED to COMPLETE or CANCELLED, or to REVIEW when a restart finds it
     * still PREPARED.
     */
    public record Deposit(String id, long offer, String owner, int quantity, String state) {}

    private final Connection db;
    private final boolean premium;
    /**
     * After clamping in the constructor, premium allows 1–100 shops and 1–1000 active offers per
     * shop; otherwise the limits are fixed at 1 and 12. feeBps is in basis points, so 250 means
     * 2.5%.
     */
    private final int shopLimit, offerLimit, feeBps;
    /**
     * Ends in a space so callers can append a WHERE clause directly; the shop name is aliased to
     * shopName, which offer(Map) reads.
     */
    private static final String OFFER_SELECT = "SELECT o.*,s.owner,s.name AS shopName FROM offers o JOIN shops s ON s.id=o.shop ";

    public Market(Path file, boolean premium, int shopLimit, int offerLimit, int feeBps) throws Exception {
        // The fee is checked before any file or connection is opened; 2500 basis points is 25%.
        if (feeBps < 0 || feeBps > 2500) throw new MarketException("m.6ebca82d2fd83d", "Fee must be 0–2500 basis points.");
        this.premium = premium;
        // Example: premium with shopLimit 0 gives 1 and with 500 gives 100; without premium the
        // argument is ignored.
        this.shopLimit = premium ? Math.max(1, Math.min(100, shopLimit)) : 1;
        this.offerLimit = premium ? Math.max(1, Math.min(1000, offerLimit)) : 12;
        this.feeBps = feeBps;
        Files.createDirectories(file.toAbsolutePath().getParent());
        // Loads the SQLite JDBC driver class and throws if it is not on the classpath.
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (var pragma = db.createStatement()) {
            // foreign_keys must be turned on for each SQLite connection, or the REFERENCES clauses
            // below are not enforced. busy_timeout makes a locked database wait up to 5 seconds
            // before failing.
            for (var setting : List.of("PRAGMA journal_mode=WAL", "PRAGMA synchronous=FULL", "PRAGMA foreign_keys=ON", "PRAGMA busy_timeout=5000"))
                pragma.execute(setting);
        }
        // Every statement is idempotent, so this runs on each start. The balance CHECK uses the
        // same 100000000000000 cap as credit and debit, so the database itself rejects any update
        // that would break it.
        for (var sql : List.of(
                "CREATE TABLE IF NOT EXISTS accounts(id TEXT PRIMARY KEY,name TEXT NOT NULL,balance INTEGER NOT NULL DEFAULT 0 CHECK(balance>=0 AND balance<=100000000000000))",
                "CREATE TABLE IF NOT EXISTS shops(id INTEGER PRIMARY KEY,owner TEXT NOT NULL,name TEXT NOT NULL,description TEXT NOT NULL DEFAULT '',category TEXT NOT NULL DEFAULT 'General',theme TEXT NOT NULL DEFAULT 'AQUA',open INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE IF NOT EXISTS offers(id INTEGER PRIMARY KEY,shop INTEGER NOT NULL REFERENCES shops(id),name TEXT NOT NULL,material TEXT NOT NULL,item BLOB NOT NULL,price INTEGER NOT NULL CHECK(price>0),stock INTEGER NOT NULL DEFAULT 0 CHECK(stock>=0),revision INTEGER NOT NULL DEFAULT 1,active INTEGER NOT NULL DEFAULT 1)",
                "CREATE TABLE IF NOT EXISTS deposits(id TEXT PRIMARY KEY,offer INTEGER NOT NULL REFERENCES offers(id),owner TEXT NOT NULL,quantity INTEGER NOT NULL,state TEXT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS receipts(id TEXT PRIMARY KEY,buyer TEXT NOT NULL,total INTEGER NOT NULL,fee INTEGER NOT NULL,created INTEGER NOT NULL)",
                "CREATE TABLE IF NOT EXISTS sales(receipt TEXT NOT NULL REFERENCES receipts(id),offer INTEGER NOT NULL,shop INTEGER NOT NULL,buyer TEXT NOT NULL,quantity INTEGER NOT NULL,gross INTEGER NOT NULL,net INTEGER NOT NULL,created INTEGER NOT NULL)",
                "CREATE TABLE IF NOT EXISTS inbox(id INTEGER PRIMARY KEY,owner TEXT NOT NULL,item BLOB NOT NULL,quantity INTEGER NOT NULL,state TEXT NOT NULL DEFAULT 'READY',claim_quantity INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE IF NOT EXISTS team(shop INTEGER NOT NULL REFERENCES shops(id),member TEXT NOT NULL,role TEXT NOT NULL,PRIMARY KEY(shop,member))",
                "CREATE TABLE IF NOT EXISTS favorites(player TEXT NOT NULL,shop INTEGER NOT NULL REFERENCES shops(id),PRIMARY KEY(player,shop))",
                "CREATE TABLE IF NOT EXISTS coupons(shop INTEGER NOT NULL REFERENCES shops(id),code TEXT NOT NULL,percent INTEGER NOT NULL,expires INTEGER NOT NULL,uses INTEGER NOT NULL,PRIMARY KEY(shop,code))",
                "CREATE TABLE IF NOT EXISTS loyalty(shop INTEGER PRIMARY KEY REFERENCES shops(id),threshold INTEGER NOT NULL,percent INTEGER NOT NULL)",
                "CREATE TABLE IF NOT EXISTS reviews(shop INTEGER NOT NULL REFERENCES shops(id),buyer TEXT NOT NULL,rating INTEGER NOT NULL,review TEXT NOT NULL,PRIMARY KEY(shop,buyer))",
                "CREATE TABLE IF NOT EXISTS audit(id INTEGER PRIMARY KEY,actor TEXT NOT NULL,action TEXT NOT NULL,detail TEXT NOT NULL,created INTEGER NOT NULL)",
                "CREATE TABLE IF NOT EXISTS transfers(id TEXT PRIMARY KEY,owner TEXT NOT NULL,direction TEXT NOT NULL,amount INTEGER NOT NULL,state TEXT NOT NULL,provider TEXT NOT NULL)",
                "CREATE INDEX IF NOT EXISTS offers_shop ON offers(shop)","CREATE INDEX IF NOT EXISTS inbox_owner ON inbox(owner,state)","CREATE INDEX IF NOT EXISTS sales_shop ON sales(shop,created)"
        )) exec(sql);
        // Operations left half-done by a previous run are handed to staff review.
        tx(() -> {
            // Only the state changes here: no stock, balance or inbox quantity is touched, because
            // the code cannot tell whether the outside step happened.
            exec("UPDATE deposits SET state='REVIEW' WHERE state='PREPARED'");
            exec("UPDATE inbox SET state='REVIEW' WHERE state='CLAIMING'");
            // Transfers in REVIEW are settled through settleTransfer with staff true; resolve does
            // not accept them.
            exec("UPDATE transfers SET state='REVIEW' WHERE state='PREPARED'");
            return null;
        });
    }

    public boolean premium() { return premium; }
    public int shopLimit() { return shopLimit; }
    public int offerLimit() { return offerLimit; }
    /**
     * A null becomes empty and is rejected. The length is checked after strip and counts UTF-16
     * units. Example: clean("  Bob ", 32) returns "Bob", while text with a tab inside throws.
     */
    public static String clean(String text, int max) {
        String s = Objects.requireNonNullElse(text, "").strip();
        if (s.isEmpty() || s.length() > max || s.codePoints().anyMatch(Character::isISOControl)) throw new MarketException(
				"m.747370d4714ef7","Text must contain 1–{0} characters, without control characters.", max);
        return s;
    }
    /**
     * Called before tx in the premium methods, so a refused call never opens a transaction.
     */
    private void pro() { if (!premium) throw new MarketException("m.bd4efe2bad294c","This server feature requires the Premium edition."); }
    private RuntimeException failure(SQLException e) { return new IllegalStateException("Market storage could not complete the operation.", e); }
    /**
     * Turns off autocommit, commits when work returns, and rolls back then rethrows on a
     * RuntimeException; finally always restores autocommit. SQLExceptions from commit or rollback
     * are wrapped by failure. The monitor is reentrant, so work may call synchronized readers such
     * as balance and shop.
     */
    private synchronized <T> T tx(Supplier<T> work) {
        try {
            db.setAutoCommit(false);
            try { T value = work.get(); db.commit(); return value; }
            catch (RuntimeException e) { db.rollback(); throw e; }
            finally { db.setAutoCommit(true); }
        } catch (SQLException e) { throw failure(e); }
    }
    /**
     * Binds args in order to the 1-based placeholders; the caller must close the statement.
     */
    private PreparedStatement statement(String sql, Object... args) throws SQLException {
        PreparedStatement p = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) p.setObject(i + 1, args[i]);
        return p;
    }
    /**
     * Returns the affected row count; credit and debit rely on it being exactly 1 to see whether
     * their WHERE guard held.
     */
    private int exec(String sql, Object... args) {
        try (var p = statement(sql, args)) { return p.executeUpdate(); }
        catch (SQLException e) { throw failure(e); }
    }
    /**
     * Each row becomes a map keyed by column label in column order, so AS aliases such as total or
     * shopName become the keys. Values are raw JDBC objects, so integers may come back as Integer
     * or Long.
     */
    private List<Map<String, Object>> rows(String sql, Object... args) {
        try (var p = statement(sql, args); var r = p.executeQuery()) {
            var list = new ArrayList<Map<String, Object>>();
            while (r.next()) {
                var row = new LinkedHashMap<String, Object>();
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) row.put(r.getMetaData().getColumnLabel(i), r.getObject(i));
                list.add(row);
            }
            return list;
        } catch (SQLException e) { throw failure(e); }
    }
    /**
     * Throws when there is no row. Several callers ignore the result and use it only as an
     * existence check, for example balance(actor) in createShop.
     */
    private Map<String, Object> one(String sql, Object... args) {
        var list = rows(sql, args);
        if (list.isEmpty()) throw new MarketException("m.e4a97177412ce5","That record no longer exists.");
        return list.getFirst();
    }
    /**
     * Goes through Number so both Integer and Long values work; a NULL column makes the call throw
     * NullPointerException.
     */
    private static long n(Map<String, Object> row, String key) { return ((Number) row.get(key)).longValue(); }
    /**
     * A NULL column becomes the text "null".
     */
    private static String s(Map<String, Object> row, String key) { return String.valueOf(row.get(key)); }
    /**
     * last_insert_rowid is per connection, and with one connection under a synchronized
     * transaction it belongs to the INSERT just before it.
     */
    private long inserted() { return n(one("SELECT last_insert_rowid() AS id"), "id"); }
    /**
     * Runs in the caller's transaction, so the audit row rolls back with the change it records.
     */
    private void audit(String actor, String action, String detail) { exec("INSERT INTO audit(actor,action,detail,created) VALUES(?,?,?,?)", actor, action, detail, System.currentTimeMillis()); }

    /**
     * A new row starts at the default balance 0; an existing row keeps its balance and only takes
     * the new name.
     */
    public synchronized void account(String id, String name) { exec("INSERT INTO accounts(id,name) VALUES(?,?) ON CONFLICT(id) DO UPDATE SET name=excluded.name", id, clean(name, 32)); }
    public synchronized long balance(String id) { return n(one("SELECT balance FROM accounts WHERE id=?", id), "balance"); }
    /**
     * The WHERE clause makes the update match no row if the new balance would pass the cap.
     * Example: balance 99,999,999,999,990 plus 20 needs balance <= 99,999,999,999,980, so it
     * fails. A missing account also matches no row and gives the same message. An amount of 0 is
     * allowed.
     */
    private void credit(String id, long amount) { if (amount < 0 || amount > Money.MAX) throw new MarketException("m.dffe85fa359967","Invalid credit."); if (exec("UPDATE accounts SET balance=balance+? WHERE id=? AND balance<=?", amount, id, Money.MAX - amount) != 1) throw new MarketException("m.3b885bc44b7cac","Recipient wallet has reached its limit."); }
    /**
     * Unlike credit, a zero amount is rejected. A missing account and too small a balance both
     * give the same message.
     */
    private void debit(String id, long amount) { if (amount <= 0 || amount > Money.MAX || exec("UPDATE accounts SET balance=balance-? WHERE id=? AND balance>=?", amount, id, amount) != 1) throw new MarketException("m.1c35d220fdf0c7","Insufficient shop credits."); }
    /**
     * Checks nothing about actor, who is only written into the audit row.
     */
    public void grant(String actor, String target, long amount) { tx(() -> { credit(target, amount); audit(actor, "admin-credit", target + ":" + amount); return null; }); }
    /**
     * The debit comes first; if the credit then fails at the cap, tx rolls back the debit as well.
     */
    public void pay(String actor, String target, long amount) { tx(() -> { if (actor.equals(target)) throw new MarketException("m.d24f63ac4cf506","Choose another player."); debit(actor, amount); credit(target, amount); audit(actor, "payment", target + ":" + amount); return null; }); }

    /**
     * open is stored as the integer 1 or 0.
     */
    private Shop shop(Map<String, Object> r) { return new Shop(n(r, "id"), s(r, "owner"), s(r, "name"), s(r, "description"), s(r, "category"), s(r, "theme"), n(r, "open") == 1); }
    public synchronized Shop shop(long id) { return shop(one("SELECT * FROM shops WHERE id=?", id)); }
    /**
     * mine lists shops the actor owns or has a team row in, and DISTINCT removes repeats from the
     * join. Otherwise only open shops are listed, sorted by name ignoring case.
     */
    public synchronized List<Shop> shops(String actor, boolean mine) { return rows(mine ? "SELECT DISTINCT s.* FROM shops s LEFT JOIN team t ON t.shop=s.id WHERE s.owner=? OR t.member=? ORDER BY s.id" : "SELECT * FROM shops WHERE open=1 ORDER BY name COLLATE NOCASE", mine?new Object[]{actor,actor}:new Object[0]).stream().map(this::shop).toList(); }
    /**
     * The owner is always OWNER. Without premium, team rows are ignored, so roles given earlier no
     * longer count. A missing shop throws through shop(long).
     */
    public synchronized String role(String actor, long shop) { var p = shop(shop); if (p.owner.equals(actor)) return "OWNER"; if (!premium) return "NONE"; var r = rows("SELECT role FROM team WHERE shop=? AND member=?", shop, actor); return r.isEmpty() ? "NONE" : s(r.getFirst(), "role"); }
    /**
     * stock true also admits the STOCK role; deposits pass true, while price changes and settings
     * pass false.
     */
    private void manage(String actor, long shop, boolean stock) { var role = role(actor, shop); if (!(role.equals("OWNER")||role.equals("MANAGER")||(stock&&role.equals("STOCK")))) throw new MarketException("m.16b097e6b04cf4","You cannot manage this shop."); }
    private void owner(String actor, long shop) { if (!shop(shop).owner.equals(actor)) throw new MarketException("m.d3e8ba858e7c00","Only the shop owner can do that."); }
    /**
     * balance(actor) is called only to require an account. The count includes closed shops.
     */
    public long createShop(String actor, String name) { return tx(() -> { balance(actor); if (n(one("SELECT count(*) AS total FROM shops WHERE owner=?", actor), "total") >= shopLimit) throw new MarketException("m.1d6170bfcb4636","Your edition allows {0} storefront(s).", shopLimit); exec("INSERT INTO shops(owner,name) VALUES(?,?)", actor, clean(name, 40)); var id = inserted(); audit(actor, "shop-create", Long.toString(id)); return id; }); }
    /**
     * Only the five listed themes are accepted. A blank description is stored as empty text
     * instead of going through clean, which would reject it. open 0 hides the shop from browsing
     * and makes calculate refuse its offers.
     */
    public void configure(String actor, long id, String name, String description, String category, String theme, boolean open) { tx(() -> { manage(actor, id, false); if (!Set.of("AQUA","GOLD","GREEN","PURPLE","PINK").contains(theme)) throw new MarketException("m.5949c15a7f0bdc","Unknown theme."); exec("UPDATE shops SET name=?,description=?,category=?,theme=?,open=? WHERE id=?", clean(name,40), description.isBlank()?"":clean(description,180), clean(category,24), theme, open?1:0, id); audit(actor, "shop-configure", Long.toString(id)); return null; }); }
    private Offer offer(Map<String, Object> r) { return new Offer(n(r,"id"), n(r,"shop"), s(r,"owner"), s(r,"shopName"), s(r,"name"), s(r,"material"), (byte[])r.get("item"), n(r,"price"), (int)n(r,"stock"), (int)n(r,"revision"), n(r,"active")==1); }
    public synchronized Offer offer(long id) { return offer(one(OFFER_SELECT + "WHERE o.id=?", id)); }
    public synchronized List<Offer> offers(String query, String sort, Long shopId, boolean managing) {
        // % and _ in the query are escaped with a backslash to match ESCAPE '\\'. Example: "50%"
        // becomes "%50\%%". Any sort other than price or stock lists the newest offers first.
        var term = "%" + Objects.requireNonNullElse(query, "").replace("%", "\\%").replace("_", "\\_") + "%"; var order = switch(sort){ case "price"->"o.price,o.id"; case "stock"->"o.stock DESC,o.id"; default->"o.id DESC"; };
        // Managing views also show offers in closed shops and with zero stock. The result is
        // capped at 1000 rows.
        return rows(OFFER_SELECT + "WHERE o.active=1 " + (managing ? "" : "AND s.open=1 AND o.stock>0 ") + (shopId==null?"":"AND o.shop="+shopId+" ") + "AND (o.name LIKE ? ESCAPE '\\' OR o.material LIKE ? ESCAPE '\\' OR s.name LIKE ? ESCAPE '\\') ORDER BY " + order + " LIMIT 1000", term, term, term).stream().map(this::offer).toList();
    }

    /**
     * Records the intent to add quantity but leaves stock unchanged until finishDeposit confirms
     * it. A new offer row is inserted now with stock 0.
     */
    public Deposit prepareDeposit(String actor, long shopId, Long existing, String name, String material, byte[] item, long price, int quantity) {
        return tx(() -> {
            // true lets the STOCK role deposit. The result of Money.multiply is not used.
            manage(actor, shopId, true); Money.multiply(price, quantity);
            // The item data must be between 1 byte and 1 MiB.
            if (item.length == 0 || item.length > (1 << 20)) throw new MarketException("m.504a0f05a03efb","Item data is too large.");
            long offerId;
            if (existing == null) {
                // Only active offers count against the limit.
                if (n(one("SELECT count(*) AS total FROM offers WHERE shop=? AND active=1", shopId), "total") >= offerLimit) throw new MarketException("m.1e3a335085fe58","This shop allows {0} offers.", offerLimit);
                exec("INSERT INTO offers(shop,name,material,item,price) VALUES(?,?,?,?,?)", shopId, clean(name,100), clean(material,100), item, price); offerId = inserted();
            } else { var old = offer(existing); if (old.shop != shopId || !old.active || !Arrays.equals(item, old.item)) throw new MarketException("m.1086af41ab25f3","Hold an exact matching item to restock."); offerId = existing; }
            // Written as stock > 1,000,000 − quantity so that stock + quantity is never computed.
            // Example: stock 999,990 and quantity 20 gives 999,990 > 999,980, so it is refused.
            if (offer(offerId).stock > 1_000_000 - quantity) throw new MarketException("m.3cbbba122fac67","Stock limit reached.");
            var id = UUID.randomUUID().toString(); exec("INSERT INTO deposits VALUES(?,?,?,?,?)", id, offerId, actor, quantity, "PREPARED"); return new Deposit(id, offerId, actor, quantity, "PREPARED");
        });
    }
    private Deposit deposit(String id) { Map<String,Object> r=one("SELECT * FROM deposits WHERE id=?",id); return new Deposit(id,n(r,"offer"),s(r,"owner"),(int)n(r,"quantity"),s(r,"state")); }
    /**
     * Only the depositor may finish, and only from PREPARED; REVIEW rows go through resolve.
     */
    public void finishDeposit(String id, String actor, boolean consumed) { tx(() -> { var d=deposit(id); if(!d.owner.equals(actor)||!d.state.equals("PREPARED")) throw new MarketException("m.54017893e4d8b4","Deposit needs staff review."); settleDeposit(d,consumed); return null; }); }
    /**
     * When consumed, the stock is added with the same 1,000,000 cap and only if the offer is still
     * active. If that fails, the whole transaction rolls back and the deposit keeps its state.
     * When not consumed, the deposit is only marked CANCELLED.
     */
    private void settleDeposit(Deposit d, boolean consumed) { if(consumed&&exec("UPDATE offers SET stock=stock+? WHERE id=? AND active=1 AND stock<=?",d.quantity,d.offer,1_000_000-d.quantity)!=1) throw new MarketException("m.e30201719b2524","Offer changed; staff must review this deposit."); exec("UPDATE deposits SET state=? WHERE id=?",consumed?"COMPLETE":"CANCELLED",d.id); audit(d.owner,"deposit-"+(consumed?"complete":"cancel"),d.id); }
    /**
     * The revision bump makes every quote issued before the change fail in calculate. The result
     * of Money.multiply is not used.
     */
    public void changePrice(String actor,long id,long price){ tx(()->{var o=offer(id);manage(actor,o.shop,false);Money.multiply(price,1);exec("UPDATE offers SET price=?,revision=revision+1 WHERE id=?",price,id);return null;}); }
    /**
     * Refused while any deposit for the offer is PREPARED or in REVIEW. Remaining stock goes to
     * the shop owner's inbox, not the actor's, before stock is set to 0.
     */
    public void closeOffer(String actor,long id){ tx(()->{var o=offer(id);manage(actor,o.shop,false);if(n(one("SELECT count(*) AS total FROM deposits WHERE offer=? AND state IN ('PREPARED','REVIEW')",id),"total")>0)throw new MarketException("m.434f2ad161daee","Finish or resolve pending stock deposits first.");if(o.stock>0)parcel(shop(o.shop).owner,o.item,o.stock);exec("UPDATE offers SET stock=0,active=0,revision=revision+1 WHERE id=?",id);audit(actor,"offer-close",Long.toString(id));return null;}); }

    /**
     * Returns a percent that is always 0 without premium. A coupon counts only if it is unexpired
     * and has uses left, and its shop is then added to used. The loyalty percent applies once the
     * buyer has at least threshold distinct receipts at the shop. The larger of the two wins, they
     * are not added: a 10% coupon and a 15% loyalty give 15.
     */
    private int discount(String buyer, long shopId, String code, Set<Long> used) {
        int pct=0; if(premium&&!code.isBlank()){var c=rows("SELECT * FROM coupons WHERE shop=? AND code=? AND expires>? AND uses>0",shopId,code,System.currentTimeMillis()); if(!c.isEmpty()){pct=(int)n(c.getFirst(),"percent");used.add(shopId);}}
        if(premium){var l=rows("SELECT * FROM loyalty WHERE shop=?",shopId); if(!l.isEmpty()&&n(one("SELECT count(DISTINCT receipt) AS total FROM sales WHERE shop=? AND buyer=?",shopId,buyer),"total")>=n(l.getFirst(),"threshold"))pct=Math.max(pct,(int)n(l.getFirst(),"percent"));}
        return pct;
    }
    private long calculate(String buyer,List<Line> lines,String coupon,Set<Long> used){
        // The limit is 12 lines with premium and 1 without.
        if(lines.isEmpty()||lines.size()>(premium?12:1))throw new MarketException(premium?"basket.choose-many":"basket.choose-one",premium?"Choose 1–12 offers.":"Choose one offer.");
        // cost is max(quantity, raw × (100 − pct) / 100) with integer division, so each unit costs
        // at least 1. Example: price 3, quantity 5, pct 75 gives raw 15, 15 × 25 / 100 = 3, so
        // cost is max(5, 3) = 5. Math.addExact throws if the total overflows.
        var seen=new HashSet<Long>();long total=0;for(var line:lines){if(!seen.add(line.offer))throw new MarketException("m.9a6e4c2b629e35","Duplicate basket entry.");var o=offer(line.offer);if(o.owner.equals(buyer))throw new MarketException("m.2309830ee93886","You cannot purchase your own stock.");if(!o.active||!shop(o.shop).open||line.quantity<1||line.quantity>o.stock||line.quantity>2304)throw new MarketException("m.d9010031be16c9","An offer is closed or has insufficient stock.");if(o.revision!=line.revision||o.price!=line.price)throw new MarketException("m.a1b18aadfc8d7e","A price changed. Review a fresh quote.");long raw=Money.multiply(o.price,line.quantity);int pct=discount(buyer,o.shop,coupon,used);long cost=Math.max(line.quantity,raw*(100-pct)/100);total=Math.addExact(total,cost);}
        // A coupon that matched no shop in the basket fails the whole quote instead of being
        // ignored.
        if(!coupon.isBlank()&&used.isEmpty())throw new MarketException("m.413cffc0c72072","Coupon is invalid, expired or exhausted for this basket.");if(total>Money.MAX)throw new MarketException("m.0317386c441dca","Basket exceeds the transaction limit.");return total;
    }
    /**
     * The coupon is trimmed and uppercased to match how coupon stores codes. The lines are copied
     * so later changes by the caller cannot alter the quote. Nothing is written, and the quote
     * expires 60 seconds later.
     */
    public synchronized Quote quote(String buyer,List<Line> lines,String coupon){var code=Objects.requireNonNullElse(coupon,"").strip().toUpperCase(Locale.ROOT);if(!code.isEmpty()&&!code.matches("[A-Z0-9_-]{1,24}"))throw new MarketException("m.a186252ad21744","Invalid coupon code.");var copy=List.copyOf(lines);long total=calculate(buyer,copy,code,new HashSet<>());return new Quote(UUID.randomUUID().toString(),buyer,copy,code,total,System.currentTimeMillis()+60_000);}
    public Receipt purchase(String buyer,Quote quote){return tx(()->{
        // If a receipt with this quote id already exists, its stored totals are returned and
        // nothing is charged again.
        if(!buyer.equals(quote.buyer))throw new MarketException("m.0d5085c0b02360","This quote belongs to someone else.");var previous=rows("SELECT * FROM receipts WHERE id=?",quote.id);if(!previous.isEmpty()){var r=previous.getFirst();if(!s(r,"buyer").equals(buyer))throw new MarketException("m.66b6a32f67c703","Receipt owner mismatch.");return new Receipt(quote.id,n(r,"total"),n(r,"fee"));}
        // Recalculating inside the transaction catches stock, price and discount changes since the
        // quote, such as a coupon that ran out.
        if(quote.expires<System.currentTimeMillis())throw new MarketException("m.2560ba0e7bee4c","Quote expired. Review a fresh quote.");var used=new HashSet<Long>();long total=calculate(buyer,quote.lines,quote.coupon,used);if(total!=quote.total)throw new MarketException("m.3b4570a00bc7c9","A discount changed. Review a fresh quote.");
        // The full total is debited first. Gross per line is recomputed with a fresh set so used
        // is not touched. The receipt row is inserted before the sales rows, which reference it,
        // with fee 0 until the sum is known.
        debit(buyer,total);long fee=0;var plannedGross=new HashMap<Long,Long>();for(var line:quote.lines){var o=offer(line.offer);long raw=Money.multiply(o.price,line.quantity);long gross=Math.max(line.quantity,raw*(100-discount(buyer,o.shop,quote.coupon,new HashSet<>()))/100);plannedGross.put(o.id,gross);}var now=System.currentTimeMillis();exec("INSERT INTO receipts VALUES(?,?,?,?,?)",quote.id,buyer,total,0,now);
        // The fee is floored per line. Example: gross 999 at 250 basis points gives 999 × 250 /
        // 10,000 = 24, so the seller gets 975. The buyer then gets a parcel for the quantity.
        for(var line:quote.lines){var o=offer(line.offer);long gross=plannedGross.get(o.id);long cut=gross*feeBps/10_000;fee+=cut;credit(o.owner,gross-cut);exec("UPDATE offers SET stock=stock-? WHERE id=?",line.quantity,o.id);parcel(buyer,o.item,line.quantity);exec("INSERT INTO sales VALUES(?,?,?,?,?,?,?,?)",quote.id,o.id,o.shop,buyer,line.quantity,gross,gross-cut,now);}
        // Each shop whose coupon applied loses one use per purchase, however many of its lines the
        // basket holds.
        for(long shop:used)exec("UPDATE coupons SET uses=uses-1 WHERE shop=? AND code=?",shop,quote.coupon);exec("UPDATE receipts SET fee=? WHERE id=?",fee,quote.id);audit(buyer,"purchase",quote.id);return new Receipt(quote.id,total,fee);
    });}
    /**
     * New rows take the default state READY and claim_quantity 0.
     */
    private void parcel(String owner,byte[] item,int count){exec("INSERT INTO inbox(owner,item,quantity) VALUES(?,?,?)",owner,item,count);}
    private Parcel parcel(Map<String,Object> r){return new Parcel(n(r,"id"),s(r,"owner"),(byte[])r.get("item"),(int)n(r,"quantity"),s(r,"state"),(int)n(r,"claim_quantity"));}
    /**
     * Fully claimed rows stay in the table with quantity 0 and are filtered out here.
     */
    public synchronized List<Parcel> inbox(String owner){return rows("SELECT * FROM inbox WHERE owner=? AND quantity>0 ORDER BY id LIMIT 1000",owner).stream().map(this::parcel).toList();}
    /**
     * maxStack must be 1–99. Example: a parcel of 150 with maxStack 64 reserves 64 and marks it
     * CLAIMING; quantity stays 150 until finishClaim.
     */
    public Parcel prepareClaim(String actor,long id,int maxStack){return tx(()->{var p=parcel(one("SELECT * FROM inbox WHERE id=?",id));if(!p.owner.equals(actor)||!p.state.equals("READY")||p.quantity<1||maxStack<1||maxStack>99)throw new MarketException("m.8367a1f0ea2502","This delivery is not claimable.");int qty=Math.min(maxStack,p.quantity);exec("UPDATE inbox SET state='CLAIMING',claim_quantity=? WHERE id=?",qty,id);return new Parcel(id,actor,p.item,p.quantity,"CLAIMING",qty);});}
    public void finishClaim(String actor,long id,boolean delivered){tx(()->{var p=parcel(one("SELECT * FROM inbox WHERE id=?",id));if(!p.owner.equals(actor)||!p.state.equals("CLAIMING"))throw new MarketException("m.0f764e26a4dde7","Delivery needs staff review.");settleClaim(p,delivered);return null;});}
    /**
     * Only a delivered claim subtracts claimQuantity, so 150 becomes 86 in the example above. Both
     * outcomes return the row to READY so the rest can be claimed.
     */
    private void settleClaim(Parcel p,boolean delivered){exec("UPDATE inbox SET quantity=quantity-?,state='READY',claim_quantity=0 WHERE id=?",delivered?p.claimQuantity:0,p.id);audit(p.owner,delivered?"delivery-complete":"delivery-cancel",Long.toString(p.id));}
    /**
     * Bank rows have different columns (direction, cents, provider) from deposit and delivery
     * rows, so callers must read each row by its kind.
     */
    public synchronized List<Map<String,Object>> recovery(){var result=new ArrayList<Map<String,Object>>(rows("SELECT 'deposit' AS kind,id,owner,quantity,state FROM deposits WHERE state IN ('PREPARED','REVIEW')"));result.addAll(rows("SELECT 'delivery' AS kind,id,owner,claim_quantity AS quantity,state FROM inbox WHERE state IN ('CLAIMING','REVIEW')"));result.addAll(rows("SELECT 'bank' AS kind,id,owner,direction,amount AS cents,state,provider FROM transfers WHERE state IN ('PREPARED','REVIEW')"));return result;}
    /**
     * Each owner may have only one PREPARED or REVIEW transfer. A WITHDRAW debits at once; a
     * DEPOSIT only checks headroom under the cap and credits later in settleTransfer.
     */
    public String prepareTransfer(String actor,String direction,long amount,String provider){return tx(()->{if(amount<=0||amount>Money.MAX||!Set.of("DEPOSIT","WITHDRAW").contains(direction))throw new MarketException("m.bc6e3f81ca02c1","Invalid wallet transfer.");if(n(one("SELECT count(*) AS total FROM transfers WHERE owner=? AND state IN ('PREPARED','REVIEW')",actor),"total")>0)throw new MarketException("m.5111094af7acb9","Your previous bank transfer needs staff review first.");if(direction.equals("WITHDRAW"))debit(actor,amount);else if(balance(actor)>Money.MAX-amount)throw new MarketException("m.2a7cef4aa6b49f","Your wallet would exceed its limit.");var id=UUID.randomUUID().toString();exec("INSERT INTO transfers VALUES(?,?,?,?,?,?)",id,actor,direction,amount,"PREPARED",provider);return id;});}
    /**
     * Money moves in only two cases: a DEPOSIT that happened is credited, and a WITHDRAW that did
     * not happen is refunded. staff skips the owner check; only staff settle a REVIEW row.
     */
    public void settleTransfer(String actor,String transfer,boolean externalOccurred,boolean staff){tx(()->{var row=one("SELECT * FROM transfers WHERE id=?",transfer);if(!staff&&!actor.equals(s(row,"owner")))throw new MarketException("m.10aec276001e19","Transfer owner mismatch.");if(!Set.of("PREPARED","REVIEW").contains(s(row,"state")))throw new MarketException("m.3b2256747c18fd","Transfer already resolved.");if(!staff&&!s(row,"state").equals("PREPARED"))throw new MarketException("m.5111094af7acb9","Your previous bank transfer needs staff review first.");var owner=s(row,"owner");var direction=s(row,"direction");if((externalOccurred&&direction.equals("DEPOSIT"))||(!externalOccurred&&direction.equals("WITHDRAW")))credit(owner,n(row,"amount"));exec("UPDATE transfers SET state=? WHERE id=?",externalOccurred?"COMPLETE":"CANCELLED",transfer);audit(actor,"bank-resolve-"+externalOccurred,transfer);return null;});}
    /**
     * Accepts PREPARED as well as REVIEW rows. A delivery id that is not numeric makes
     * Long.parseLong throw. This adds its own audit row on top of the one the settle step writes.
     */
    public void resolve(String admin,String kind,String id,boolean occurred){tx(()->{if(kind.equals("deposit")){var d=deposit(id);if(!Set.of("PREPARED","REVIEW").contains(d.state))throw new MarketException("m.c666a76d367d04","Deposit already resolved.");settleDeposit(d,occurred);}else if(kind.equals("delivery")){var p=parcel(one("SELECT * FROM inbox WHERE id=?",Long.parseLong(id)));if(!Set.of("CLAIMING","REVIEW").contains(p.state))throw new MarketException("m.631f4d6e457702","Delivery already resolved.");settleClaim(p,occurred);}else throw new MarketException("m.9c10dde2ba837b","Choose deposit or delivery.");audit(admin,"recovery-"+occurred,kind+":"+id);return null;});}

    /**
     * Only the owner may change roles. balance(member) requires the member to have an account.
     * Valid roles are upserted, so a second call replaces the role.
     */
    public void team(String actor,long shopId,String member,String role){pro();tx(()->{owner(actor,shopId);if(actor.equals(member))throw new MarketException("m.3c619ae78481d5","The owner always retains ownership.");balance(member);if(role.equals("REMOVE"))exec("DELETE FROM team WHERE shop=? AND member=?",shopId,member);else if(Set.of("MANAGER","STOCK").contains(role))exec("INSERT INTO team VALUES(?,?,?) ON CONFLICT(shop,member) DO UPDATE SET role=excluded.role",shopId,member,role);else throw new MarketException("m.ce067ab0d06191","Choose MANAGER, STOCK or REMOVE.");audit(actor,"team",shopId+":"+member+":"+role);return null;});}
    /**
     * Only the owner and managers may list the team.
     */
    public synchronized List<Map<String,Object>> team(String actor,long shopId){manage(actor,shopId,false);return rows("SELECT t.member,a.name,t.role FROM team t JOIN accounts a ON a.id=t.member WHERE shop=?",shopId);}
    /**
     * Toggles: deletes the favorite if present, otherwise inserts it. shop(shopId) makes a missing
     * shop throw first.
     */
    public synchronized void favorite(String actor,long shopId){pro();shop(shopId);if(exec("DELETE FROM favorites WHERE player=? AND shop=?",actor,shopId)==0)exec("INSERT INTO favorites VALUES(?,?)",actor,shopId);}
    public synchronized List<Shop> favorites(String actor){pro();return rows("SELECT s.* FROM shops s JOIN favorites f ON s.id=f.shop WHERE f.player=? AND s.open=1",actor).stream().map(this::shop).toList();}
    /**
     * The code is uppercased to match quote's normalization. The upsert resets percent, expiry and
     * uses. Example: 24 hours adds 86,400,000 ms to now.
     */
    public void coupon(String actor,long shopId,String code,int percent,int hours,int uses){pro();tx(()->{owner(actor,shopId);var key=clean(code,24).toUpperCase(Locale.ROOT);if(!key.matches("[A-Z0-9_-]+")||percent<1||percent>75||hours<1||hours>8760||uses<1||uses>100_000)throw new MarketException("m.2a9a61597ee883","Coupon: 1–75%, 1–8760 hours, 1–100000 uses.");exec("INSERT INTO coupons VALUES(?,?,?,?,?) ON CONFLICT(shop,code) DO UPDATE SET percent=excluded.percent,expires=excluded.expires,uses=excluded.uses",shopId,key,percent,System.currentTimeMillis()+(long)hours*3_600_000,uses);audit(actor,"coupon",shopId+":"+key);return null;});}
    /**
     * percent 0 is allowed and adds no discount. threshold counts distinct receipts, as discount
     * reads it.
     */
    public void loyalty(String actor,long shopId,int threshold,int percent){pro();tx(()->{owner(actor,shopId);if(threshold<1||threshold>10_000||percent<0||percent>50)throw new MarketException("m.c2a323afa2b403","Loyalty: 1–10000 purchases, 0–50% discount.");exec("INSERT INTO loyalty VALUES(?,?,?) ON CONFLICT(shop) DO UPDATE SET threshold=excluded.threshold,percent=excluded.percent",shopId,threshold,percent);return null;});}
    /**
     * Only someone with at least one sales row at the shop, and not its owner, may review. A
     * second review from the same buyer replaces the first.
     */
    public void review(String buyer,long shopId,int stars,String text){pro();tx(()->{if(shop(shopId).owner.equals(buyer)||n(one("SELECT count(*) AS total FROM sales WHERE shop=? AND buyer=?",shopId,buyer),"total")==0)throw new MarketException("m.bc8d09955d50e3","Only verified buyers may review this shop.");if(stars<1||stars>5)throw new MarketException("m.1ba7ca3826d606","Choose 1–5 stars.");exec("INSERT INTO reviews VALUES(?,?,?,?) ON CONFLICT(shop,buyer) DO UPDATE SET rating=excluded.rating,review=excluded.review",shopId,buyer,stars,clean(text,180));return null;});}
    /**
     * The join drops reviews whose buyer has no account row. At most 50 are returned, in no set
     * order.
     */
    public synchronized List<Map<String,Object>> reviews(long shopId){return rows("SELECT a.name,r.rating,r.review FROM reviews r JOIN accounts a ON r.buyer=a.id WHERE r.shop=? LIMIT 50",shopId);}
    public synchronized List<Map<String,Object>> history(String actor){return rows("SELECT id,total,fee,created FROM receipts WHERE buyer=? ORDER BY created DESC LIMIT 30",actor);}
    /**
     * created is in milliseconds, so it is divided by 1000 for unixepoch; days are UTC dates,
     * newest first, up to 90.
     */
    public synchronized List<Map<String,Object>> report(String actor,long shopId){pro();manage(actor,shopId,false);return rows("SELECT date(created/1000,'unixepoch') AS day,count(DISTINCT receipt) AS orders,sum(quantity) AS items,sum(gross) AS gross,sum(net) AS net FROM sales WHERE shop=? GROUP BY day ORDER BY day DESC LIMIT 90",shopId);}
    public synchronized List<Map<String,Object>> auditLog(){return rows("SELECT * FROM audit ORDER BY id DESC LIMIT 100");}

    /**
     * Synchronized, so it waits for any running transaction before closing the connection.
     */
    @Override public synchronized void close() throws SQLException { db.close(); }
}

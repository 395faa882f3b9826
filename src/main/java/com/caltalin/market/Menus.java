/*
 * Builds the marketplace's dialog menus for players. Each screen is assembled with the fluent
 * Screen builder and shown through a dialog backend chosen at construction. Each button callback
 * runs one market operation and then opens the next screen. Three per-player maps are shared by
 * every screen: session tokens, baskets and last-open times. A click only acts while its screen's
 * token is still current, so each screen takes at most one action. IllegalArgumentException from a
 * callback becomes a "Check your choice" notice, and any other exception is logged before a
 * generic notice is shown. Item transfers run in a fixed order: prepare in the market, change the
 * inventory, save player data, then finish in the market.
 */
package com.caltalin.market;

import com.caltalin.market.core.Market;
import com.caltalin.market.core.Money;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as a Bukkit listener only so that quit() can drop a departing player's menu state.
 */
public final class Menus implements Listener {
    private final ForgeMarketPlugin plugin;
    private final Market market;
    private final DialogUi dialogs;
    /**
     * Passes the key, the fallback text and the placeholder values to the plugin's translation;
     * the fallbacks use {0}-style slots filled from values in order.
     */
    private String tr(String key, String fallback,Object... values){return plugin.tr(key, fallback,values);}
    // Token of the screen each player currently sees; buttons of older screens are ignored.
    private final Map<UUID, UUID> sessions=new ConcurrentHashMap<>();
    /**
     * Each player's basket is stored as an immutable list built with List.copyOf, so callers copy
     * it before adding lines. It is dropped after a purchase returns, on "Clear basket" and on
     * quit.
     */
    private final Map<UUID, List<Market.Line>> baskets=new ConcurrentHashMap<>();
    // Last menu open time per player, used to debounce repeated opens.
    private final Map<UUID, Long> opened=new ConcurrentHashMap<>();
    /**
     * Market is read from the plugin once, so plugin.market() must be ready before this runs. The
     * Paper backend receives this::open as its way to open the menu; the legacy backend does not.
     */
    public Menus(ForgeMarketPlugin plugin){this.plugin=plugin;this.market=plugin.market();this.dialogs=DialogUi.paperApiAvailable()?new PaperDialogUi(plugin,this::open):new LegacyDialogUi(plugin);}
    /**
     * Clearing the token map makes every screen already shown inert, because
     * sessions.remove(owner, token) can no longer match.
     */
    public void clear(){sessions.clear();baskets.clear();opened.clear();dialogs.clear();}
    /**
     * Hands raw command arguments to whichever dialog backend was chosen.
     */
    public void submit(Player p,String[] args){dialogs.submit(p,args);}
    private String id(Player p){return p.getUniqueId().toString();}
    /**
     * Read on every call, so a config reload takes effect. The value is clamped to 3..8: page-size
     * 20 gives 8, 1 gives 3, and a missing key gives 6.
     */
    private int pageSize(){return Math.max(3,Math.min(8,plugin.getConfig().getInt("page-size",6)));}
    private String cash(long value){return Money.format(value)+" "+plugin.getConfig().getString("currency-name","Credits");}
    /**
     * Parses a text input as an int within minimum..maximum. A null text becomes "", which fails
     * to parse. Out-of-range values are thrown as NumberFormatException on purpose, so they share
     * the catch and its message. Example: "0" for quantity with range 1..2304 yields "Enter 1–2304
     * for quantity.".
     */
    private int number(DialogUi.Response r,String key,int minimum,int maximum){
        try{int n=Integer.parseInt(Objects.requireNonNullElse(r.getText(key),"").strip());if(n<minimum||n>maximum)throw new NumberFormatException();return n;}
        catch(NumberFormatException e){throw new IllegalArgumentException(tr("m.5648e881a99bb9", "Enter {0}–{1} for {2}.",minimum,maximum,key));}
    }
    /**
     * Returns the stripped text of an input, treating an absent value as "".
     */
    private String text(DialogUi.Response r,String key){return Objects.requireNonNullElse(r.getText(key),"").strip();}
    /**
     * Guards premium-only actions. The exception is an IllegalArgumentException, so a button
     * callback turns it into a notice instead of a logged failure.
     */
    private void pro(){if(!market.premium())throw new IllegalArgumentException(tr("m.bc3e4f1cfeecca", "This server runs ForgeMarket Free. The owner can upgrade the server to Premium for this feature."));}
  
    /**
     * Runs both before reading the held item and again when a transfer is confirmed, because the
     * player's state can change between the two screens.
     */
    private void inventoryAllowed(Player p){if(!p.isOnline()||p.isDead()||p.getGameMode()==GameMode.SPECTATOR||p.getGameMode()==GameMode.CREATIVE)throw new IllegalArgumentException(tr("m.760f3c9c21718a", "Use a living Survival/Adventure character for item transfers."));}

    private Screen screen(Player p,String title){return new Screen(p,title);}
    /**
     * Collects body entries, inputs and buttons for one screen. The token is fixed at construction
     * and becomes live only in show().
     */
    private final class Screen{
        final Player p;final UUID owner;final UUID token=UUID.randomUUID();final String title;NamedTextColor accent=NamedTextColor.GOLD;
        final List<DialogUi.Body>body=new ArrayList<>();final List<DialogUi.Input>inputs=new ArrayList<>();final List<DialogUi.Button>actions=new ArrayList<>();
        Screen(Player p,String title){this.p=p;this.owner=p.getUniqueId();this.title=title;}
        Screen info(String value){body.add(new DialogUi.Body(Component.text(value),null));return this;}
        /**
         * Matching is case-sensitive and any unknown value falls back to gold, so settings
         * uppercases the theme before saving it.
         */
        Screen theme(String value){accent=switch(value){case"AQUA"->NamedTextColor.AQUA;case"GREEN"->NamedTextColor.GREEN;case"PURPLE"->NamedTextColor.DARK_PURPLE;case"PINK"->NamedTextColor.LIGHT_PURPLE;default->NamedTextColor.GOLD;};return this;}
        /**
         * The stack is cloned so later changes to the caller's ItemStack do not alter the preview.
         */
        Screen item(ItemStack item){body.add(new DialogUi.Body(null,item.clone()));return this;}
        Screen field(String key,String label,String initial,int length){inputs.add(new DialogUi.Input(key,label,initial,length,false));return this;}
        /**
         * The initial boolean is stored as "true" or "false" with length 5. The last flag marks
         * this input as a toggle rather than a text field.
         */
        Screen toggle(String key,String label,boolean initial){inputs.add(new DialogUi.Input(key,label,Boolean.toString(initial),5,true));return this;}
        Screen button(String label,Consumer<DialogUi.Response>run){
            // Button width comes from config, clamped to 180..400 with a default of 300.
            actions.add(new DialogUi.Button(Component.text(label,NamedTextColor.AQUA),Math.max(180,Math.min(400,plugin.getConfig().getInt("button-width",300))),
                    (response,actor)->{if(!actor.getUniqueId().equals(owner)||!plugin.isEnabled())return;plugin.player(actor,()->{if(!actor.hasPermission("forgemarket.use")||!sessions.remove(owner,token))return;
                        // Clicks from anyone but the owner, or after the plugin is disabled, are
                        // ignored. Inside plugin.player the permission is rechecked and the token
                        // is removed only if it still equals this screen's token, so a repeated or
                        // stale click does nothing. Validation errors show their message; anything
                        // else is logged as SEVERE and answered with a generic notice.
                        try{run.accept(response);}catch(IllegalArgumentException e){notice(actor,tr("m.5704708ea8b21e", "Check your choice"),plugin.error(e));}
                        catch(Exception e){plugin.getLogger().log(Level.SEVERE,"Market interaction failed",e);notice(actor,tr("m.1ba8d82f0bedfb", "Operation paused"),tr("m.39be8689af6c2b", "This operation could not finish. Ask staff to check the market log before retrying an item transfer."));}});}));
            return this;
        }
        /**
         * Nothing is registered for an offline player or one without permission. The token is
         * stored before the dialog is displayed, which invalidates every older screen of this
         * player. The inventory is closed first, and the click sound plays at volume 0.20 and
         * pitch 1.15 when menu-sounds is on.
         */
        void show(){if(!p.isOnline()||!p.hasPermission("forgemarket.use"))return;sessions.put(owner,token);p.closeInventory();dialogs.show(p,Component.text(title,accent),body,inputs,actions);if(plugin.getConfig().getBoolean("menu-sounds",true))p.playSound(p.getLocation(),Sound.UI_BUTTON_CLICK,0.20f,1.15f);}    }
    /**
     * Removes all three per-player entries and the backend's state for the player, so nothing from
     * this session survives a rejoin.
     */
    @EventHandler public void quit(PlayerQuitEvent e){UUID id=e.getPlayer().getUniqueId();sessions.remove(id);baskets.remove(id);opened.remove(id);dialogs.clear(e.getPlayer());}
    /**
     * Ignores opens within 300 ms of the last accepted one; the timestamp updates only on
     * acceptance. Example: an open at 1000 ms is shown, 1200 ms is dropped and 1350 ms is shown.
     * Before the home screen appears, the player's account is ensured with their current name.
     */
    private void open(Player p){plugin.player(p,()->{long now=System.currentTimeMillis();if(now-opened.getOrDefault(p.getUniqueId(),0L)<300)return;opened.put(p.getUniqueId(),now);market.account(id(p),p.getName());home(p);});}
    /**
     * A notice is a full screen with its own token, so after an error the player always has a live
     * way back to the marketplace or their shops.
     */
    private void notice(Player p,String title,String message){screen(p,title).info(message).button(tr("m.c608981d8d68fa", "Marketplace"),r->home(p)).button(tr("m.821ba6d8b77ce9", "My shops"),r->mine(p,0)).show();}

    /**
     * Premium-only entries stay visible on the free edition, with a suffix added. Basket leads to
     * cart(), which calls pro(), and Favourites calls pro() inside its callback, so free servers
     * get a notice instead of the screen.
     */
    public void home(Player p){
        screen(p,plugin.getConfig().getString("brand","ForgeMarket")).info(tr("m.35a0e3f4c38dfe", "Your marketplace. Your storefront.\nWallet: {0}\n{1} server edition",cash(market.balance(id(p))),market.premium()?tr("m.de88c121a82a06", "Premium"):tr("m.f411a1fb62758b", "Free"))).button(tr("m.ad43ccd2bb53c1", "Discover items"),r->browse(p,"","recent",null,0,false)).button(tr("m.d1168e4d7360fd", "Storefront directory"),r->directory(p,0,false)).button(tr("m.821ba6d8b77ce9", "My shops"),r->mine(p,0)).button(tr("m.a4c329368df742", "Delivery inbox"),r->inbox(p,0)).button(tr("m.45dbbd7bdd0baa", "Wallet & receipts"),r->wallet(p)).button(tr("m.0b4bc7ca6891f1", "Basket{0}",market.premium()?"":tr("m.21ed759317d292", " · Premium")),r->cart(p)).button(tr("m.bddd33cfba4635", "Favourite shops{0}",market.premium()?"":tr("m.21ed759317d292", " · Premium")),r->{pro();directory(p,0,true);}).button(tr("m.d0aaf60f08936f", "Help & edition"),r->help(p)).show();
    }
    private void help(Player p){screen(p, tr("m.a67500de1a81cf", "Welcome to your marketplace")).info(tr("m.d479a9c86c5bbd", "CREATE → STOCK → OPEN\nCreate a storefront, hold an item, and use List held item. Stock is held by the marketplace. Open your shop from its settings.\n\nBUY → REVIEW → COLLECT\nSearch offers, inspect the real item preview, confirm a quote and collect purchases from Inbox. Offline owners receive credits automatically.\n\nCredits are this plugin's separate currency. Ask your server staff how credits are earned.\n\nFree: one shop, 12 offers, native menus, search, receipts and deliveries.\nPremium: multiple shops, larger catalogues, baskets, coupons, loyalty, staff, favourites, verified reviews and reports. These are server editions, not player ranks.")).button(tr("m.c608981d8d68fa", "Marketplace"),r->home(p)).show();}

    /**
     * The header count keeps only shops whose owner is this player, while the buttons list every
     * shop that shops(id, true) returns. Paging starts at page × pageSize. With size 6 and 14
     * shops, page 2 starts at 12, shows two shops, offers Previous and hides Next.
     */
    public void mine(Player p,int page){
        List<Market.Shop>shops=market.shops(id(p),true);Screen s=screen(p,tr("m.417b12bc91240f", "My storefronts")).info(tr("m.8f1e5ca80b4488", "Owned shops: {0} / {1}\nChoose a shop to manage stock, prices and settings.",shops.stream().filter(x->x.owner().equals(id(p))).count(),market.shopLimit()));
        // The inner tr call resolves the shop.open-prefix or shop.closed-prefix text. Its result
        // then serves as the fallback for the outer key.
        int start=Math.max(0,page)*pageSize();for(Market.Shop shop:shops.stream().skip(start).limit(pageSize()).toList())s.button((shop.open()?tr("m.b6076cffb0ccf0", tr("shop.open-prefix", "OPEN · ")):tr("m.9cd1f74dc3bd73", tr("shop.closed-prefix", "CLOSED · ")))+shop.name(),r->manage(p,shop.id()));
        if(start>0)s.button(tr("m.a57b08a480b822", "Previous"),r->mine(p,page-1));if(start+pageSize()<shops.size())s.button(tr("m.1ff57a29d7c9d1", "Next"),r->mine(p,page+1));s.button(tr("m.d82bfa4e21e57c", "Create storefront"),r->create(p)).button(tr("m.c608981d8d68fa", "Marketplace"),r->home(p)).show();
    }
    /**
     * Permission is checked both when the form opens and again on submit, since it can be revoked
     * in between. The new shop's id from createShop goes straight to manage().
     */
    private void create(Player p){if(!p.hasPermission("forgemarket.create"))throw new IllegalArgumentException(tr("m.c8defe2a5b4c83", "You cannot create a storefront."));screen(p, tr("m.b2d0c862be6ea1", "Create your storefront")).info(tr("m.b13868411f0428", "Choose a name. Your shop begins closed so you can prepare it.")).field("name",tr("m.8a170208107e9d", "Shop name"),"",40).button(tr("m.0774ef1780d49f", "Create shop"),r->{if(!p.hasPermission("forgemarket.create"))throw new IllegalArgumentException(tr("m.1de76301471e47", "Shop creation permission was removed."));long shop=market.createShop(id(p),text(r,"name"));manage(p,shop);}).button(tr("m.76900f1bfd16c8", "Back"),r->mine(p,0)).show();}

    /**
     * Shows either the player's favourites or the list from shops(id, false), with the same paging
     * rule as mine().
     */
    private void directory(Player p,int page,boolean favourites){List<Market.Shop>shops=favourites?market.favorites(id(p)):market.shops(id(p),false);Screen s=screen(p,favourites?tr("m.e427e4d4b8421f", "Favourite storefronts"):tr("m.d1168e4d7360fd", "Storefront directory")).info(shops.isEmpty()?tr("m.670b1af61acd8b", "No open storefronts yet."):tr("m.e82421c5ade1ba", "Explore player-run shops. Categories are chosen by their owners."));int start=Math.max(0,page)*pageSize();for(Market.Shop shop:shops.stream().skip(start).limit(pageSize()).toList())s.button(shop.name()+" · "+shop.category(),r->storefront(p,shop.id()));if(start>0)s.button(tr("m.a57b08a480b822", "Previous"),r->directory(p,page-1,favourites));if(start+pageSize()<shops.size())s.button(tr("m.1ff57a29d7c9d1", "Next"),r->directory(p,page+1,favourites));s.button(tr("m.c608981d8d68fa", "Marketplace"),r->home(p)).show();}
    /**
     * A closed shop is refused only to players whose role is "NONE", so staff can still preview
     * it. Because the three premium buttons are chained after the if, all of them appear only on
     * premium.
     */
    private void storefront(Player p,long shopId){Market.Shop shop=market.shop(shopId);if(!shop.open()&&market.role(id(p),shopId).equals("NONE"))throw new IllegalArgumentException(tr("m.54cacaa502b8b0", "This storefront is currently closed."));Screen s=screen(p,shop.name()).theme(shop.theme()).info(tr("m.50a04d6f6a00c5", "{0}\nCategory: {1}\nTheme: {2}",shop.description(),shop.category(),shop.theme()));s.button(tr("m.b7c014da50535d", "Browse stock"),r->browse(p,"","recent",shopId,0,false));if(market.premium())s.button(tr("m.b6daafd4545846", "Favourite / unfavourite"),r->{market.favorite(id(p),shopId);notice(p,tr("m.8d55b69ef97587", "Favourites updated"),tr("m.51adccb9368de8", "{0} was toggled in your favourites.",shop.name()));}).button(tr("m.dd3744117bd56b", "Verified reviews"),r->reviews(p,shopId)).button(tr("m.344ad05a69e7ef", "Leave a review"),r->review(p,shopId));s.button(tr("m.c8f84c3c5378b9", "Directory"),r->directory(p,0,false)).show();}

    /**
     * Role "NONE" is refused. The shown role string, for example OWNER or STOCK, decides which
     * buttons follow.
     */
    private void manage(Player p,long shopId){Market.Shop shop=market.shop(shopId);String role=market.role(id(p),shopId);if(role.equals("NONE"))throw new IllegalArgumentException(tr("m.16b097e6b04cf4", "You cannot manage this shop."));Screen s=screen(p,tr("m.ce37cb766e4d70", "Manage · {0}",shop.name())).theme(shop.theme()).info(tr("m.d5783c24a49e55", "{0} · {1}\nOffer limit: {2}\nStock and proceeds remain the owner's property.",shop.open()?tr("shop.open", "OPEN"):tr("shop.closed", "CLOSED"),role,market.offerLimit()));
        s.button(tr("m.2aecdcb219821d", "List held item"),r->list(p,shopId,null)).button(tr("m.cb149fe52ea3fc", "Manage offers"),r->browse(p,"","recent",shopId,0,true));
        // STOCK staff may list and manage offers but get no settings or reports.
        if(!role.equals("STOCK")){s.button(tr("m.db65fababcd8a0", "Shop settings"),r->settings(p,shopId));if(market.premium())s.button(tr("m.ab51cc96353b7b", "Sales reports"),r->report(p,shopId));}
        // Staff access and promotions require both the OWNER role and the premium edition.
        if(role.equals("OWNER")&&market.premium())s.button(tr("m.75860b315d60d6", "Staff access"),r->team(p,shopId)).button(tr("m.41b715a1a15edc", "Coupons & loyalty"),r->promotions(p,shopId));
        s.button(tr("m.ebe84db1360d8c", "Preview storefront"),r->storefront(p,shopId)).button(tr("m.821ba6d8b77ce9", "My shops"),r->mine(p,0)).show();}

    
    /**
     * Every field is resubmitted on save, prefilled with current values. The theme is uppercased
     * to match theme(). The shop is open only when getBoolean returns TRUE, so a missing value
     * closes it.
     */
    private void settings(Player p,long shopId){Market.Shop shop=market.shop(shopId);screen(p,tr("m.9d1e40e226cc31", "Shop settings · {0}",shop.name())).field("name", tr("m.8a170208107e9d", "Shop name"),shop.name(),40).field("description", tr("m.797389fc28b4ef", "Welcome message"),shop.description(),180).field("category", tr("m.292c06f0045a45", "Category"),shop.category(),24).field("theme", tr("m.fbbe2ebb4105c0", "Theme: AQUA, GOLD, GREEN, PURPLE, PINK"),shop.theme(),10).toggle("open",tr("m.e7cb8aee5dc04e", "Open for business"),shop.open()).button(tr("m.7f3a3b14281458", "Save settings"),r->{market.configure(id(p),shopId,text(r,"name"),text(r,"description"),text(r,"category"),text(r,"theme").toUpperCase(Locale.ROOT),Boolean.TRUE.equals(r.getBoolean("open")));manage(p,shopId);}).button(tr("m.76900f1bfd16c8", "Back"),r->manage(p,shopId)).show();}

    /**
     * A null shopId searches every shop. The managing flag is passed to offer() so the detail
     * screen shows either owner actions or purchase controls.
     */
    public void browse(Player p,String query,String sort,Long shopId,int page,boolean managing){
        List<Market.Offer>offers=market.offers(query,sort,shopId,managing);int start=Math.max(0,page)*pageSize();Screen s=screen(p,managing?tr("m.cb149fe52ea3fc", "Manage offers"):tr("m.7d36497b396f10", "Discover · {0}",query.isBlank()?tr("m.51107686754a31", "All items"):query)).info(tr("m.1a6e1939a09e50", "{0} matching offers · sort {1}\nPrices are per item. Open an offer to inspect its exact item data.",offers.size(),sort));
        for(Market.Offer o:offers.stream().skip(start).limit(pageSize()).toList())s.button(tr("m.0d77b0666025b2", "{0} · {1} · {2} left",o.name(),cash(o.price()),o.stock()),r->offer(p,o.id(),managing));
        // The Previous and Next buttons keep the query, sort and shop scope and only move the
        // page.
        if(start>0)s.button(tr("m.1208ec01f223c6", "Previous page"),r->browse(p,query,sort,shopId,page-1,managing));if(start+pageSize()<offers.size())s.button(tr("m.c08ac736a5e29c", "Next page"),r->browse(p,query,sort,shopId,page+1,managing));
        // Sort cycles recent → price → stock → recent and resets to page 0. The search
        // sub-screen's Back returns to the exact page it came from. The main Back goes to manage
        // only when managing a specific shop; otherwise it goes home.
        s.button(tr("m.49c266baaaa709", "Search"),r->screen(p, tr("m.c04076a58b688c", "Find an item or shop")).field("query",tr("m.8167efc5c129fa", "Item / material / shop name"),query,60).button(tr("m.49c266baaaa709", "Search"),v->browse(p,text(v,"query"),sort,shopId,0,managing)).button(tr("m.76900f1bfd16c8", "Back"),v->browse(p,query,sort,shopId,page,managing)).show()).button(tr("m.4d9eaf057a49a9", "Sort: {0}",sort),r->browse(p,query,sort.equals("recent")?"price":sort.equals("price")?"stock":"recent",shopId,0,managing)).button(tr("m.76900f1bfd16c8", "Back"),r->{if(managing&&shopId!=null)manage(p,shopId);else home(p);}).show();
    }
    private void offer(Player p,long offerId,boolean managing){
        // The preview is rebuilt from the offer's stored item bytes, so buyers see the listed item
        // data rather than just its name.
        Market.Offer o=market.offer(offerId);Screen s=screen(p,o.name()).item(ItemStack.deserializeBytes(o.item())).info(tr("m.2468659fb84a3d", "Sold by {0}\n{1} per item · Stock: {2}",o.shopName(),cash(o.price()),o.stock()));
        // The role is checked again here because this screen can be reached directly. STOCK staff
        // only see restock; other roles can also change the price, parsed by Money.parse, or close
        // the offer after a confirmation screen.
        if(managing){String role=market.role(id(p),o.shop());if(role.equals("NONE"))throw new IllegalArgumentException(tr("m.d49f509065da06", "You cannot manage this offer."));s.button(tr("m.da84cb24f048cd", "Restock held item"),r->list(p,o.shop(),o.id()));if(!role.equals("STOCK"))s.button(tr("m.b66afc465f66b3", "Change price"),r->screen(p, tr("m.5a036e85a76b4d", "Set unit price")).field("price",tr("m.c3901741f7f95f", "Price per item"),Money.format(o.price()),16).button(tr("m.3ae1d715e782a9", "Save price"),v->{market.changePrice(id(p),offerId,Money.parse(text(v,"price")));offer(p,offerId,true);}).button(tr("m.76900f1bfd16c8", "Back"),v->offer(p,offerId,true)).show()).button(tr("m.bb4a0d51a4e307", "Close & return stock"),r->screen(p, tr("m.84ce9f8408f329", "Close this offer?")).info(tr("m.ddbf98eaf97b32", "Remaining stock moves to the owner's delivery inbox. Any pending stock transfer must be resolved first.")).button(tr("m.89ff78472a29f8", "Confirm close"),v->{market.closeOffer(id(p),offerId);manage(p,o.shop());}).button(tr("m.19766ed6ccb2f4", "Cancel"),v->offer(p,offerId,true)).show());s.button(tr("m.3ef6e879b157d4", "Manage shop"),r->manage(p,o.shop()));}
        else{s.field("quantity", tr("m.822bab8d41bca8", "Quantity"),"1",4).button(tr("m.9c83c3ff3f3113", "Review purchase"),r->checkout(p,List.of(line(o,number(r,"quantity",1,2304))),""));
        // Adding to the basket re-parses the quantity, rejects an offer already in the basket and
        // caps the basket at 12 lines. It stores a fresh immutable copy and then shows the basket.
        if(market.premium())s.button(tr("m.276ef9a05af4e8", "Add to basket"),r->{int q=number(r,"quantity",1,2304);List<Market.Line>cart=new ArrayList<>(baskets.getOrDefault(p.getUniqueId(),List.of()));if(cart.stream().anyMatch(l->l.offer()==o.id()))throw new IllegalArgumentException(tr("m.b808b64d718670", "That offer is already in your basket. Clear the basket to change quantities."));if(cart.size()>=12)throw new IllegalArgumentException(tr("m.2d512c5f23978a", "A basket holds at most 12 offers."));cart.add(line(o,q));baskets.put(p.getUniqueId(),List.copyOf(cart));cart(p);});s.button(tr("m.ecfe9681d5b10b", "Compare material prices"),r->browse(p,o.material(),"price",null,0,false)).button(tr("m.239b23a74ef694", "Visit storefront"),r->storefront(p,o.shop()));}s.button(tr("m.c608981d8d68fa", "Marketplace"),r->home(p)).show();
    }
    /**
     * Snapshots the offer's revision and unit price when the line is built. The basket shows this
     * stored price, and it is what quote() receives.
     */
    private Market.Line line(Market.Offer o,int quantity){return new Market.Line(o.id(),quantity,o.revision(),o.price());}

    private void list(Player p,long shopId,Long existing){
        // The held stack is copied and unit is set to amount 1; unit is used both for matching and
        // as the stored item. The name is the plain display name, or else the material name in
        // lowercase with spaces (DIAMOND_SWORD becomes "diamond sword"), cut to 100 characters.
        // max is fixed when the form opens, so on confirm the hand is re-read and must still be
        // similar with at least the count requested. The deposit is prepared before items leave
        // the hand. Any failure after that is logged with the deposit id and shown instead of
        // returning to manage(). Restocks keep the existing offer's price.
        inventoryAllowed(p);ItemStack held=p.getInventory().getItemInMainHand().clone();if(held.getType().isAir()||plugin.getConfig().getStringList("blocked-materials").contains(held.getType().name()))throw new IllegalArgumentException(tr("m.4d188effc59c95", "Hold an allowed item in your main hand."));int max=held.getAmount();ItemStack unit=held.clone();unit.setAmount(1);String name=held.hasItemMeta()&&held.getItemMeta().hasDisplayName()?PlainTextComponentSerializer.plainText().serialize(held.getItemMeta().displayName()):held.getType().name().toLowerCase(Locale.ROOT).replace('_',' ');name=name.length()>100?name.substring(0,100):name;String display=name;Screen s=screen(p,existing==null?tr("m.2aecdcb219821d", "List held item"):tr("m.d8e66aa3474ee8", "Restock matching offer")).item(unit).info(tr("m.3f6d53fb5d79f4", "Selected stack: {0}\nStock is removed from your inventory and reserved for this shop.",max)).field("quantity",tr("m.57da7bb2770459", "Amount from held stack"),String.valueOf(max),3);if(existing==null)s.field("price",tr("m.c3901741f7f95f", "Price per item"),"10.00",16);s.button(tr("m.9fddf148142fe0", "Confirm stock deposit"),r->{inventoryAllowed(p);int count=number(r,"quantity",1,max);long price=existing==null?Money.parse(text(r,"price")):market.offer(existing).price();ItemStack current=p.getInventory().getItemInMainHand().clone();if(!current.isSimilar(unit)||current.getAmount()<count)throw new IllegalArgumentException(tr("m.da3b7d6ce88c91", "Your held item changed. Open the form again."));Market.Deposit deposit=market.prepareDeposit(id(p),shopId,existing,display,unit.getType().name(),unit.serializeAsBytes(),price,count);try{current.setAmount(current.getAmount()-count);p.getInventory().setItemInMainHand(current.getAmount()==0?new ItemStack(Material.AIR):current);p.saveData();market.finishDeposit(deposit.id(),id(p),true);}catch(Exception e){plugin.getLogger().log(Level.SEVERE,"Deposit requires review: "+deposit.id(),e);notice(p,tr("m.9780415611f995", "Stock transfer paused"),tr("m.daafc28d9b0dff", "Ask staff to review transfer {0} before retrying.",deposit.id()));return;}manage(p,shopId);}).button(tr("m.76900f1bfd16c8", "Back"),r->manage(p,shopId)).show();
    }

    /**
     * Requires premium. The basket is copied once, and that copy is what checkout receives. Each
     * line re-reads the offer for its name and shop but shows the price stored in the line.
     */
    public void cart(Player p){
        pro();List<Market.Line>cart=List.copyOf(baskets.getOrDefault(p.getUniqueId(),List.of()));Screen s=screen(p, tr("m.716fe630dafd9f", "Your basket"));if(cart.isEmpty())s.info(tr("m.1a08a600b8c278", "Add offers while browsing. A basket can include up to 12 offers from different shops."));else for(Market.Line line:cart){Market.Offer o=market.offer(line.offer());s.info(tr("m.6a3f81691d226e", "{0} × {1} · {2} · {3} each",line.quantity(),o.name(),o.shopName(),cash(line.price())));}
        s.field("coupon", tr("m.46b40d11c6816c", "Coupon code (optional)"),"",24).button(tr("m.791c2586ea7ca0", "Review entire basket"),r->checkout(p,cart,text(r,"coupon"))).button(tr("m.736f7d4a0278ad", "Clear basket"),r->{baskets.remove(p.getUniqueId());cart(p);}).button(tr("m.a1ecf4928d2eab", "Keep browsing"),r->browse(p,"","recent",null,0,false)).show();
    }
    private void checkout(Player p,List<Market.Line>lines,String code){
        // The quote is built from the given lines and coupon, and the confirm button passes that
        // same quote to purchase(). The stored basket is removed only after purchase returns; if
        // purchase throws, the basket stays. Each line re-reads its offer to show the item
        // preview.
        Market.Quote quote=market.quote(id(p),lines,code);Screen s=screen(p, tr("m.bf018dcd60471a", "Review your purchase")).info(tr("m.65fe16d11f031c", "Total: {0}\nWallet: {1}\nThis quote expires in 60 seconds. The purchase succeeds only if every offer is still available. Items go to your delivery inbox.",cash(quote.total()),cash(market.balance(id(p)))));for(Market.Line line:lines){Market.Offer o=market.offer(line.offer());s.item(ItemStack.deserializeBytes(o.item())).info(line.quantity()+" × "+o.name()+" · "+o.shopName());}s.button(tr("m.ad9513e368960d", "Confirm · {0}",cash(quote.total())),r->{Market.Receipt receipt=market.purchase(id(p),quote);baskets.remove(p.getUniqueId());screen(p, tr("m.26cac6def9a524", "Purchase complete")).info(tr("m.a9399b425890ac", "Paid {0}\nReceipt: {1}\nYour items are ready in Inbox.",cash(receipt.total()),receipt.id())).button(tr("m.a96146f36fdcd6", "Collect purchases"),v->inbox(p,0)).button(tr("m.c608981d8d68fa", "Marketplace"),v->home(p)).show();}).button(tr("m.19766ed6ccb2f4", "Cancel"),r->home(p)).show();
    }

    public void inbox(Player p,int page){
        // Parcels in any state other than "READY" are still listed, marked for staff review. Each
        // claim screen captures its parcel and the deserialized item.
        List<Market.Parcel>parcels=market.inbox(id(p));int start=Math.max(0,page)*pageSize();Screen s=screen(p, tr("m.a4c329368df742", "Delivery inbox")).info(tr("m.ba30f4d8f8567b", "Purchases and returned stock stay here until claimed. Keep an empty inventory slot for each stack.\n{0} deliveries waiting.",parcels.size()));for(Market.Parcel parcel:parcels.stream().skip(start).limit(pageSize()).toList()){ItemStack item=ItemStack.deserializeBytes(parcel.item());String label=item.getType().name()+" × "+parcel.quantity();s.button(label+(parcel.state().equals("READY")?"":tr("m.54ecba15018fd8", " · staff review")),r->screen(p, tr("m.7ff6a8c89c3ced", "Claim delivery")).item(item).info(tr("m.7770601a0eacc1", "{0}\nOne stack will be placed into an empty inventory slot.",label)).button(tr("m.5c0a529f246d3a", "Claim one stack"),v->claim(p,parcel,item)).button(tr("m.76900f1bfd16c8", "Back"),v->inbox(p,page)).show());}
        // Refresh rebuilds the same page from a fresh inbox query.
        if(start>0)s.button(tr("m.a57b08a480b822", "Previous"),r->inbox(p,page-1));if(start+pageSize()<parcels.size())s.button(tr("m.1ff57a29d7c9d1", "Next"),r->inbox(p,page+1));s.button(tr("m.0e91610117029a", "Refresh"),r->inbox(p,page)).button(tr("m.c608981d8d68fa", "Marketplace"),r->home(p)).show();
    }
    /**
     * firstEmpty returns -1 when the inventory is full, and only slots 0–35 of the main inventory
     * are accepted. prepareClaim receives the item's max stack size and returns how many to place
     * in one stack. The stack is set, player data saved and the claim finished, in that order. Any
     * failure after preparation is logged with the parcel id and answered with a notice instead of
     * returning to the inbox.
     */
    private void claim(Player p,Market.Parcel parcel,ItemStack item){inventoryAllowed(p);int slot=p.getInventory().firstEmpty();if(slot<0||slot>=36)throw new IllegalArgumentException(tr("m.545c56cc976ed9", "Free a slot in your main inventory first."));Market.Parcel claim=market.prepareClaim(id(p),parcel.id(),item.getMaxStackSize());try{item=item.clone();item.setAmount(claim.claimQuantity());p.getInventory().setItem(slot,item);p.saveData();market.finishClaim(id(p),parcel.id(),true);}catch(Exception e){plugin.getLogger().log(Level.SEVERE,"Delivery requires review: "+parcel.id(),e);notice(p,tr("m.166d54c5cf5158", "Delivery paused"),tr("m.bd3ddc8ed4dd5a", "Ask staff to review delivery {0} before claiming again.",parcel.id()));return;}inbox(p,0);}    
    public void wallet(Player p){
        // Shows at most five history rows, reading total as any Number converted to long. Bridge
        // buttons appear only when walletBridge is present. The recipient must be online under
        // their exact name, and their account is ensured before confirmation. The amount is parsed
        // at review, and pay runs only on confirm.
        Screen s=screen(p, tr("m.45dbbd7bdd0baa", "Wallet & receipts")).info(tr("m.46eaf8c003e3c7", "Balance: {0}\nThis is ForgeMarket's separate credit wallet. Sales credit the shop owner even while offline.",cash(market.balance(id(p)))));for(Map<String,Object>r:market.history(id(p)).stream().limit(5).toList())s.info(tr("m.d4bcc4b5f6fbf5", "Receipt {0}\nPaid {1}",r.get("id"),cash(((Number)r.get("total")).longValue())));if(plugin.walletBridge()!=null)s.button(tr("m.e3f59572578301", "Deposit from server economy"),r1->bank(p,true)).button(tr("m.a8a3c0e03e14aa", "Withdraw to server economy"),r1->bank(p,false));s.button(tr("m.2550ee6bd585a0", "Send credits"),r1->screen(p, tr("m.50c07a7490684a", "Pay another player")).field("player",tr("m.0eb84669ee2b45", "Online player"),"",16).field("amount",tr("m.49e96d7cdf5806", "Amount"),"",16).button(tr("m.80712e2f2d41fd", "Review payment"),v->{Player other=Bukkit.getPlayerExact(text(v,"player"));if(other==null)throw new IllegalArgumentException(tr("m.4eb2e25476f17c", "That player must be online."));long amount=Money.parse(text(v,"amount"));String target=other.getUniqueId().toString();market.account(target,other.getName());screen(p, tr("m.a55c4ed2db28a4", "Confirm payment")).info(tr("m.45ec7e07862eba", "Send {0} to {1}?",cash(amount),other.getName())).button(tr("m.a55c4ed2db28a4", "Confirm payment"),w->{market.pay(id(p),target,amount);wallet(p);}).button(tr("m.19766ed6ccb2f4", "Cancel"),w->wallet(p)).show();}).button(tr("m.76900f1bfd16c8", "Back"),v->wallet(p)).show()).button(tr("m.c608981d8d68fa", "Marketplace"),r1->home(p)).show();
    }
    /**
     * The bridge is checked when this screen opens, not again on confirm. The amount is parsed at
     * review, and transfer runs with the chosen direction only after the second confirmation.
     */
    private void bank(Player p,boolean intoWallet){if(plugin.walletBridge()==null)throw new IllegalArgumentException(tr("m.c7e4cb20a0a74f", "The server economy bridge is unavailable."));String direction=intoWallet?tr("bank.deposit", "Deposit"):tr("bank.withdraw", "Withdraw");screen(p, tr("m.2b5d7244e26d6f", "{0} credits",direction)).info(tr("m.4f30359bbcb8b5", "Exchange rate: one server currency unit = one ForgeMarket credit. Transfers are recorded; an uncertain result is held for staff review.")).field("amount",tr("m.49e96d7cdf5806", "Amount"),"",16).button(tr("m.4576250d645651", "Review transfer"),r->{long amount=Money.parse(text(r,"amount"));screen(p, tr("m.889ee65b40a556", "Confirm {0}",direction.toLowerCase(Locale.ROOT))).info(direction+" "+cash(amount)+(intoWallet?tr("m.7470058deb4c2a", " from your server economy account?"):tr("m.89c0cdb3071ca9", " to your server economy account?"))).button(tr("m.2da815fe5691e4", "Confirm transfer"),v->{plugin.walletBridge().transfer(id(p),intoWallet,amount);wallet(p);}).button(tr("m.19766ed6ccb2f4", "Cancel"),v->wallet(p)).show();}).button(tr("m.76900f1bfd16c8", "Back"),r->wallet(p)).show();}

    /**
     * Coupon limits are percent 1..75, expiry 1..8760 hours and 1..100000 uses. Loyalty limits are
     * 1..10000 purchases and percent 0..50. Each save reopens this screen.
     */
    private void promotions(Player p,long shopId){pro();screen(p, tr("m.41b715a1a15edc", "Coupons & loyalty")).info(tr("m.0797c96ce732e7", "Coupons apply to this shop's basket lines. Loyalty rewards returning buyers. The larger discount applies; discounts do not stack.")).button(tr("m.cbe8361573f792", "Create / update coupon"),r->screen(p, tr("m.ca91e743f2793e", "Shop coupon")).field("code", tr("m.340f463033e0fd", "Code"),"WELCOME",24).field("percent", tr("m.2a14a51343327f", "Percent off (1–75)"),"10",2).field("hours", tr("m.0b810689043468", "Expires after hours"),"24",4).field("uses", tr("m.d8bdd05872977b", "Redemptions remaining"),"100",6).button(tr("m.02f2e66a1d844b", "Save coupon"),v->{market.coupon(id(p),shopId,text(v,"code"),number(v,"percent",1,75),number(v,"hours",1,8760),number(v,"uses",1,100000));promotions(p,shopId);}).button(tr("m.76900f1bfd16c8", "Back"),v->promotions(p,shopId)).show()).button(tr("m.f75cffc69d88dd", "Returning-buyer discount"),r->screen(p, tr("m.2855ff4f97d9ed", "Loyalty discount")).field("threshold", tr("m.565f8d9b41308e", "Completed purchases required"),"5",5).field("percent", tr("m.87e56a029ff68a", "Discount percent; zero disables"),"5",2).button(tr("m.6950d09d1858f5", "Save loyalty"),v->{market.loyalty(id(p),shopId,number(v,"threshold",1,10000),number(v,"percent",0,50));promotions(p,shopId);}).button(tr("m.76900f1bfd16c8", "Back"),v->promotions(p,shopId)).show()).button(tr("m.3ef6e879b157d4", "Manage shop"),r->manage(p,shopId)).show();}

    /**
     * Lists current staff rows, then assigns the typed role, uppercased, to an online player whose
     * account is ensured first.
     */
    private void team(Player p,long shopId){pro();Screen s=screen(p, tr("m.75860b315d60d6", "Staff access")).info(tr("m.93c86cd63b9e72", "STOCK: list/restock items.\nMANAGER: stock, prices, shop settings and reports.\nOnly the owner manages staff/promotions; all sale proceeds go to the owner."));market.team(id(p),shopId).forEach(row->s.info(row.get("name")+" · "+row.get("role")));s.field("player",tr("m.0eb84669ee2b45", "Online player"),"",16).field("role",tr("m.e5d950b0e96389", "MANAGER, STOCK or REMOVE"),"STOCK",10).button(tr("m.0f586dd30b7a87", "Save access"),r->{Player member=Bukkit.getPlayerExact(text(r,"player"));if(member==null)throw new IllegalArgumentException(tr("m.4eb2e25476f17c", "That player must be online."));market.account(member.getUniqueId().toString(),member.getName());market.team(id(p),shopId,member.getUniqueId().toString(),text(r,"role").toUpperCase(Locale.ROOT));team(p,shopId);}).button(tr("m.3ef6e879b157d4", "Manage shop"),r->manage(p,shopId)).show();}

    /**
     * The header counts every review row, but only the first eight are shown.
     */
    private void reviews(Player p,long shopId){pro();Screen s=screen(p, tr("m.a1335f79e56e01", "Verified buyer reviews"));List<Map<String,Object>>rows=market.reviews(shopId);s.info(rows.isEmpty()?tr("m.3251cf448c34aa", "No reviews yet. Only players who completed a purchase can leave a review."):tr("m.ae65a580e100eb", "{0} verified review(s)",rows.size()));rows.stream().limit(8).forEach(row->s.info(row.get("rating")+" / 5 · "+row.get("name")+"\n"+row.get("review")));s.button(tr("m.3c8b5475666124", "Storefront"),r->storefront(p,shopId)).show();}
    /**
     * Stars must be 1..5. After publishing, the review list is shown.
     */
    private void review(Player p,long shopId){pro();screen(p, tr("m.eeef94fa3490cc", "Review this storefront")).info(tr("m.5956e1e1a09d2b", "One review per verified buyer. Submitting again updates your review.")).field("stars", tr("m.b34043b87191d7", "Stars (1–5)"),"5",1).field("review", tr("m.52aae266a739ae", "Your experience"),"",180).button(tr("m.f795632a1e3f37", "Publish review"),r->{market.review(id(p),shopId,number(r,"stars",1,5),text(r,"review"));reviews(p,shopId);}).button(tr("m.19766ed6ccb2f4", "Cancel"),r->storefront(p,shopId)).show();}

    /**
     * The screen shows up to ten report rows. Export queries the report again at click time and
     * writes every row to reports/shop-<id>.csv in the plugin data folder, replacing any earlier
     * file; gross and net are written as stored, without formatting. Failures are rethrown as
     * IllegalStateException, so the button wrapper logs them and shows the generic notice.
     */
    private void report(Player p,long shopId){pro();List<Map<String,Object>>rows=market.report(id(p),shopId);Screen s=screen(p, tr("m.70154ebda0beab", "Sales reports · {0}",market.shop(shopId).name()));s.info(tr("m.8a0646ffb02d63", "Daily sales · latest 90 trading days\nGross = buyer spend. Net = proceeds after server fees."));if(rows.isEmpty())s.info(tr("m.3b2ab92b603bdd", "Your first sale will appear here."));rows.stream().limit(10).forEach(row->s.info(tr("m.6766cc46345ce0", "{0} · {1} orders · {2} items\nGross {3} · Net {4}",row.get("day"),row.get("orders"),row.get("items"),cash(((Number)row.get("gross")).longValue()),cash(((Number)row.get("net")).longValue()))));s.button(tr("m.7bc2d791a7e61e", "Export report for staff"),r->{List<Map<String,Object>>current=market.report(id(p),shopId);try{Path dir=plugin.getDataFolder().toPath().resolve("reports");Files.createDirectories(dir);StringBuilder csv=new StringBuilder("day,orders,items,gross_cents,net_cents\n");for(Map<String,Object>row:current)csv.append(row.get("day")).append(',').append(row.get("orders")).append(',').append(row.get("items")).append(',').append(row.get("gross")).append(',').append(row.get("net")).append('\n');Files.writeString(dir.resolve("shop-"+shopId+".csv"),csv.toString());notice(p, tr("m.159b2d53f355cf", "Report exported"), tr("m.bf4ed798f56ddf", "Staff can retrieve reports/shop-{0}.csv from the plugin folder.",shopId));}catch(Exception e){throw new IllegalStateException("Report export failed",e);}}).button(tr("m.3ef6e879b157d4", "Manage shop"),r->manage(p,shopId)).show();}
}

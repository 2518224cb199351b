/*
 * Drives SearchActivity and MapsActivity under Robolectric against the stub server. Accounts,
 * posts and locations are made first through account, api and upload; then amelia1 signs in, opens
 * search from Home and reads results from the tab pages' lists. People, post and photo results are
 * checked by username and caption. The Nearby tab gets a granted location permission, an enabled
 * GPS provider and a last known fix, and its order, distance text and the store's saved location
 * are checked. Maps are tested through FakeMap, a GoogleMap whose delegates are dynamic proxies
 * that record markers, tags, icons, alpha and the click listener so the test can read and tap
 * them.
 */
package com.cyberel.socialapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyberel.socialapp.adapter.FeedAdapter;
import com.cyberel.socialapp.adapter.PageFragmentAdapter;
import com.cyberel.socialapp.adapter.ProfilesListAdapter;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.fragment.SearchPosts;
import com.cyberel.socialapp.helper.Startup;
import com.cyberel.socialapp.utils.Config;
import com.cyberel.socialapp.utils.SessionManager;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import store.innovativedeveloper.socialapp.R;

/**
 * Search for people, posts and hashtags, and people nearby on a list and a map, run from Home
 * against the stub server.
 */
public class SearchTest extends AppTestBase {

    /** Signed in as that account: Startup, Home, then Home's search button. */
    private SearchActivity openSearch(JSONObject me) {
        signIn(me);
        // Goes through Startup, which starts Home once signed in, so search is reached as a user
        // reaches it.
        Home home = next(Robolectric.buildActivity(Startup.class).setup().get(), Home.class);
        home.findViewById(R.id.btnSearch).performClick();
        return next(home, SearchActivity.class);
    }

    private static void search(SearchActivity activity, String query) {
        EditText box = activity.findViewById(R.id.txtSearch);
        box.setText(query);
        // The query is submitted by sending the box the keyboard's search action.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps the tab at that position (0 People, 1 Posts, 2 Photos, 3 Videos, 4 Nearby); returns its page. */
    private static Fragment tab(SearchActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Running the main looper lets the pager settle on the chosen tab before page reads its
        // current item.
        shadowOf(Looper.getMainLooper()).idle();
        return page(activity);
    }

    private static Fragment page(SearchActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Reads the current page through the pager's own adapter rather than the fragment manager.
        return ((PageFragmentAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static RecyclerView list(Fragment tab) {
        return tab.getView().findViewById(R.id.recyclerView);
    }

    private static List<String> captions(Fragment tab) {
        List<String> l = new ArrayList<>();
        // Captions come in the adapter's order; tests that do not rely on order compare with
        // containsAll.
        for (Object o : ((FeedAdapter) list(tab).getAdapter()).getFeedArrayList()) l.add(((Post) o).caption);
        return l;
    }

    private static List<String> names(RecyclerView list) {
        List<String> l = new ArrayList<>();
        for (User u : ((ProfilesListAdapter) list.getAdapter()).getUserArrayList()) l.add(u.username);
        return l;
    }

    public static View row(RecyclerView list, int position) {
        // Runs pending main-looper work so the holder exists; unlike ProfileTest.row it neither
        // scrolls nor lays out, so it serves only rows already bound.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String token(JSONObject user) {
        return user.optString("auth");
    }

    /** A multipart call as that account, with a small PNG as the "content" part (as the app uploads files). */
    private void upload(JSONObject user, String path, String... fields) throws Exception {
        // An 8 by 8 RGB image with its pixels left at zero, encoded to PNG in memory, gives a
        // valid image file for the content part.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content", "p.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray()));
        // The remaining arguments are name and value pairs: upload(u, path, "caption", "x") adds
        // one caption field, and an odd count throws ArrayIndexOutOfBoundsException on the last
        // name.
        for (int i = 0; i < fields.length; i += 2) body.addFormDataPart(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(Config.SERVER_URL + "api/v2/main.php/" + path)
                .header("App-Key", SessionManager.APP_KEY).header("Auth-Token", token(user)).post(body.build()).build();
        // The response is closed unread; the tests check the result through the app.
        new OkHttpClient().newCall(request).execute().close();
    }

    @Test
    public void searchPeopleOpensTheirProfile() {
        // Of three accounts, oliver and olivia contain oli and noah does not.
        account("oliver");
        account("olivia");
        account("noah");
        SearchActivity activity = openSearch(account("amelia1"));
        search(activity, "oli");
        RecyclerView people = list(tab(activity, 0));
        waitFor(() -> people.getAdapter().getItemCount() == 2);
        assertTrue(names(people).containsAll(Arrays.asList("oliver", "olivia")));

        row(people, 1).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        // Compared with the list's own second name, so the check holds in either order; the
        // profile receives the whole User as a parcelable extra.
        assertEquals(names(people).get(1), ((User) profile.getParcelableExtra("profileUser")).username);
    }

    @Test
    public void searchPostsListsMatchesAndPhotosOnlyPhotos() throws Exception {
        JSONObject oliver = account("oliver");
        // Two captions hold sunset in different case, one of them on an image post; Morning run
        // must not match.
        api("add_post/text", token(oliver), "caption", "Sunset over the bay");
        api("add_post/text", token(oliver), "caption", "Morning run");
        upload(account("olivia"), "add_post/image", "caption", "sunset at the pier");
        SearchActivity activity = openSearch(account("amelia1"));
        search(activity, "sunset");
        Fragment posts = tab(activity, 1);
        waitFor(() -> captions(posts).size() == 2);
        assertTrue(captions(posts).containsAll(Arrays.asList("Sunset over the bay", "sunset at the pier")));

        // The Photos tab asks for image posts only.
        Fragment photos = tab(activity, 2);
        waitFor(() -> !captions(photos).isEmpty());
        // Only the image post is left on Photos, though both sunset posts match the word.
        assertEquals(Arrays.asList("sunset at the pier"), captions(photos));
    }

    @Test
    public void hashtagInAFeedPostOpensItsPosts() throws Exception {
        JSONObject me = account("amelia1");
        // Only amelia1's post carries tags, #sunset among them; oliver's has #sunset in its
        // caption and olivia's only the plain word.
        api("add_post/text", token(me), "caption", "Golden hour", "tags", "#sunset #sea");
        api("add_post/text", token(account("oliver")), "caption", "Over the bay #sunset");
        upload(account("olivia"), "add_post/image", "caption", "sunset at the pier");
        signIn(me);
        Home home = next(Robolectric.buildActivity(Startup.class).setup().get(), Home.class);
        RecyclerView feed = home.findViewById(R.id.recyclerView);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        TextView tags = null;
        // Takes the first row, from position 0 on, whose layout has a tags view; findViewById
        // returns null for rows without one.
        for (int i = 0; tags == null; i++) tags = row(feed, i).findViewById(R.id.txtTags);
        Spannable text = (Spannable) tags.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Clicking the first clickable span, #sunset by the assertion below, opens search on that
        // hashtag.
        spans[0].onClick(tags);

        SearchActivity search = next(home, SearchActivity.class);
        assertEquals("#sunset", ((EditText) search.findViewById(R.id.txtSearch)).getText().toString());
        Fragment posts = page(search);
        assertTrue(posts instanceof SearchPosts);
        waitFor(() -> captions(posts).size() == 2);
        // The hashtag search finds the two posts carrying #sunset in tags or caption; olivia's
        // plain sunset post is left out, unlike in the word search above.
        assertTrue(captions(posts).containsAll(Arrays.asList("Golden hour", "Over the bay #sunset")));
    }

    @Test
    public void searchThatMatchesNothingShowsItsEmptyState() {
        account("oliver");
        SearchActivity activity = openSearch(account("amelia1"));
        search(activity, "zzz");
        // People and Posts pages in turn, each checked for its own empty state.
        for (int position : new int[]{0, 1}) {
            View page = tab(activity, position).getView();
            waitFor(() -> page.findViewById(R.id.searchView).getVisibility() == View.VISIBLE);
            assertEquals("Nothing found", ((TextView) page.findViewById(R.id.txtStatus)).getText().toString());
            assertEquals(0, ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        }
    }

    @Test
    public void aSearchLeftWithoutAnAnswerStopsSpinning() {
        account("oliver");
        SearchActivity activity = openSearch(account("amelia1"));
        // With the server stopped before the query, no search gets an answer.
        server.stop();
        search(activity, "oli");
        for (int position : new int[]{0, 1, 2}) {
            View page = tab(activity, position).getView();
            waitFor(() -> page.findViewById(R.id.searchView).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
            assertEquals("Could not search. Check your internet connection.", ((TextView) page.findViewById(R.id.txtStatus)).getText().toString());
        }
    }

    /** Others placed around London, oliver with a picture; mia has shared no location. */
    private void placePeople() throws Exception {
        // Read in threes as username, latitude, longitude; at i == 0, oliver, a profile picture is
        // also uploaded, with no extra fields.
        String[] people = {"oliver", "51.4769", "-0.0005", "olivia", "51.752", "-1.2577", "noah", "51.539", "-0.1426"};
        for (int i = 0; i < people.length; i += 3) {
            JSONObject user = account(people[i]);
            api("update_location", token(user), "lat", people[i + 1], "long", people[i + 2]);
            if (i == 0) upload(user, "profile/picture");
        }
        // mia shares no location, so nearby results must leave her out.
        account("mia");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** amelia1 turns on location on the Nearby tab, with GPS on and a fresh fix in London; returns the list. */
    private RecyclerView nearby() throws Exception {
        placePeople();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        fix.setTime(System.currentTimeMillis());
        // GPS is enabled and given a last known fix at 51.5074, -0.1278, stamped with the current
        // time so it counts as fresh.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        View page = tab(openSearch(account("amelia1")), 4).getView();
        // Turning location on loads nearby people; the list is returned once it has rows.
        page.findViewById(R.id.btnTurnLocation).performClick();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void nearbyListsPeopleNearestFirst() throws Exception {
        RecyclerView list = nearby();
        // From the fix, noah at 51.539, -0.1426 is about 3.65 km away, oliver at 51.4769, -0.0005
        // about 9.4 km and olivia over 80 km, the order asserted for positions 1 to 3.
        assertEquals(Arrays.asList("noah", "oliver", "olivia"), names(list).subList(1, 4));
        // The server gives noah's distance in miles (2.27).
        assertEquals("3.65 km away from you", ((TextView) row(list, 1).findViewById(R.id.txtLocation)).getText().toString());
        // Four rows: the three placed people plus the one at position 0; mia is absent.
        assertEquals(4, list.getAdapter().getItemCount());
        // Loading nearby also saved amelia1's own fix on the server.
        assertEquals(51.5074, server.store.byUsername("amelia1").lat, 1e-9);
    }

    @Test
    public void gpsComingOnReloadsNearbyInPlace() throws Exception {
        RecyclerView list = nearby();
        Context app = RuntimeEnvironment.getApplication();
        // Providers toggled twice: two loads at once still list each person once.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // A fixed two seconds, since the check is that nothing extra arrives: a second load that
        // appended would give more than 4 rows.
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(4, list.getAdapter().getItemCount());

        // Nobody left nearby: the reload shows the empty view and no old rows.
        for (String name : new String[]{"oliver", "olivia", "noah"})
            api("user/" + server.store.byUsername(name).id + "/block", ProfileTest.session().getUserSession().auth);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The list's context is the activity, so its current page can be found again.
        View page = page((SearchActivity) list.getContext()).getView();
        waitFor(() -> page.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        // No children at all: old rows must not outlive the empty reload.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void gpsComingOnBeforeLocationIsTurnedOnLeavesThePrompt() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is on from the start, but no permission is granted and no fix is set.
        View page = tab(openSearch(account("amelia1")), 4).getView();
        // Without the permission, then with it but before the user turns location on.
        for (int step = 0; step < 2; step++) {
            if (step == 1) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // After each broadcast the turn-on prompt stays and no refresh starts, with or without
            // the permission.
            assertEquals(View.VISIBLE, page.findViewById(R.id.viewTurnOnLocation).getVisibility());
            assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) page.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        }
    }

    @Test
    public void nearbyOnTheMapAndAMarkerOpensTheProfile() throws Exception {
        RecyclerView list = nearby();
        // Row 0 opens the map rather than a profile.
        row(list, 0).performClick();
        MapsActivity maps = next((SearchActivity) list.getContext(), MapsActivity.class);
        FakeMap map = new FakeMap();
        // onMapReady is called by hand with the fake map.
        maps.onMapReady(map.map);
        // Me is titled in its MarkerOptions; the others are named from their User tags.
        assertEquals(Arrays.asList("Me", "noah", "oliver", "olivia"), map.titles());
        assertEquals(51.5074, map.added.get(0).getPosition().latitude, 1e-9);
        // Me sits at the GPS fix, and index 2, oliver, at his placed latitude.
        assertEquals(51.4769, map.added.get(2).getPosition().latitude, 1e-9);
        // Each person's marker fades in with their picture, or the default one when they have none.
        waitFor(() -> map.markers.subList(1, 4).stream().allMatch(map.icons::containsKey));
        // One second of looper time runs the fade-in to its end, so each person's marker reaches
        // alpha 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i < 4; i++) assertEquals(1f, map.alpha.get(map.markers.get(i)), 0);

        // The Me marker's click is consumed and starts nothing.
        assertTrue(map.click(0));
        assertEquals(null, shadowOf(maps).getNextStartedActivity());
        map.click(2);
        Intent profile = shadowOf(maps).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals("oliver", ((User) profile.getParcelableExtra("profileUser")).username);
    }

    @Test
    public void mapWithoutPeopleLoadsThoseNearTheGivenPoint() throws Exception {
        placePeople();
        signIn(account("amelia1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("latitude", "51.75").putExtra("longitude", "-1.25");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        FakeMap map = new FakeMap();
        maps.onMapReady(map.map);
        // With only a point given as strings, the map loads people near 51.75, -1.25 itself and
        // adds Me plus three markers.
        waitFor(() -> map.added.size() == 4);
        // Nearest the point first: olivia under 1 km, noah about 80 km, oliver about 91 km.
        assertEquals(Arrays.asList("Me", "olivia", "noah", "oliver"), map.titles());
    }

    /**
     * A GoogleMap over a recording delegate: the Maps SDK loads its map from Google Play services,
     * which Robolectric lacks, so the test hands the activity its map as the SDK would.
     */
    static class FakeMap implements InvocationHandler {
        /**
         * added and markers grow together, one pair per addMarker, so index i links a
         * MarkerOptions to its marker proxy; tags, icons and alpha are keyed by marker proxy.
         */
        final List<MarkerOptions> added = new ArrayList<>();
        final List<Object> markers = new ArrayList<>();
        final Map<Object, Object> tags = new HashMap<>();
        final Map<Object, Object> icons = new HashMap<>();
        final Map<Object, Float> alpha = new HashMap<>();
        /**
         * The listener passed to setOnMarkerClickListener, and the first declared method of its
         * type, which click calls.
         */
        Object markerClick;
        Method onMarkerClick;
        /**
         * Built on a proxy, so every call the activity makes on the map arrives in invoke.
         */
        final GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class));

        FakeMap() {
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
            BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class));
        }

        <T> T proxy(Class<T> type) {
            // Every proxy, of any type, shares this handler, so markers and factories record into
            // the same maps.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object self, Method m, Object[] args) {
            Class<?> r = m.getReturnType();
            // Identity equals and hashCode let marker proxies serve as HashMap keys and stay
            // distinct.
            if (m.getName().equals("equals")) return self == args[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(self);
            if (m.getName().equals("addMarker")) {
                added.add((MarkerOptions) args[0]);
                // A new proxy of addMarker's return type is the marker; later calls on it are
                // matched through self.
                markers.add(proxy(r));
                return markers.get(markers.size() - 1);
            }
            if (m.getName().equals("setOnMarkerClickListener")) {
                markerClick = args[0];
                // No return here: the call falls through to the defaults, which give null for a
                // void method.
                onMarkerClick = m.getParameterTypes()[0].getDeclaredMethods()[0];
            }
            // The last alpha set on a marker wins.
            if (m.getName().equals("setAlpha")) alpha.put(self, (Float) args[0]);
            // The marker delegate's object setters: setIcon takes what the descriptor factory
            // made (its arguments), setTag the tag; getTag is its one object getter.
            if (r == void.class && args != null && args.length == 1 && args[0] instanceof IObjectWrapper)
                (ObjectWrapper.unwrap((IObjectWrapper) args[0]) instanceof Object[] ? icons : tags).put(self, args[0]);
            // A call returning IObjectWrapper gets the tag stored for self if any, else a wrapper
            // around its own arguments; such a descriptor unwraps to an Object[], which is how the
            // line above tells icons from tags.
            if (r == IObjectWrapper.class) return tags.containsKey(self) ? tags.get(self) : ObjectWrapper.wrap(args);
            // Other interface results become further proxies, so chained calls also reach invoke.
            if (r.isInterface()) return proxy(r);
            // Primitive results need a boxed zero or false: a proxy handler returning null for a
            // primitive return type makes the call throw NullPointerException.
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == long.class) return 0L;
            return null;
        }

        List<String> titles() {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < added.size(); i++) {
                Object tag = tags.containsKey(markers.get(i)) ? ObjectWrapper.unwrap((IObjectWrapper) tags.get(markers.get(i))) : null;
                // A marker tagged with a User is listed by username, any other by its
                // MarkerOptions title.
                l.add(tag instanceof User ? ((User) tag).username : added.get(i).getTitle());
            }
            return l;
        }

        /** Taps the marker as the map does; returns whether the click was consumed. */
        boolean click(int i) throws Exception {
            // Calls the recorded listener method with the marker proxy, as the map would.
            return (Boolean) onMarkerClick.invoke(markerClick, markers.get(i));
        }
    }
}

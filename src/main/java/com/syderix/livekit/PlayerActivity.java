/*
 * Shows one artifact during a session: it plays a stream with MediaPlayer or loads a page in the
 * WebView, shows a pair code, and lists playlists and their entries for picking. Each library call
 * goes through request(), which runs it on a single background thread and posts the answer back to
 * the main handler, where it is dropped once the activity is destroyed. A self-rescheduling poll
 * asks for the session state every 650 ms while visible and finishes the activity when the active
 * artifact is no longer this one in native mode. The rows list and the adapter are filled
 * together, so a tapped position finds its JSON object.
 */
package com.syderix.livekit;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native player artifact: plays the artifact's url (as a stream when direct, else as a page),
 * shows the pair code and the playlists, and closes as BrowserActivity does.
 */
public final class PlayerActivity extends Activity {
    /**
     * Main-thread handler: every answer from io is posted here before it touches a view, and the
     * poll runnable is scheduled on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so calls run one at a time in submission order; the pair code queued in onCreate
     * is fetched before the playlists.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ArtifactClient client;
    private WebView web;
    private MediaPlayer player;
    private TextView nowPlaying, code;
    /**
     * Holds only the display strings; rows keeps the matching JSON object at the same index, and
     * show() adds to both in one step.
     */
    private ArrayAdapter<String> adapter;
    /** The rows shown: playlists (with an id) or one playlist's entries (with a url). */
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * The id from the launching intent; handleState compares the active artifact's id with it, and
     * closeArtifact sends it with the close action.
     */
    private String artifactId;
    /**
     * True while a state request is on io, so a tick that comes before the answer skips instead of
     * queueing a second request; it is cleared on the main thread whether the call succeeded or
     * failed.
     */
    private boolean busy;
    /**
     * Set first in onDestroy; posted answers check it, so none touches a destroyed view.
     */
    private boolean destroyed;
    /**
     * Cleared in onPause, which ends the poll chain at its next tick, and set again in onResume.
     */
    private boolean visible = true;

    /**
     * Both interfaces allow checked exceptions, so JSON getters can throw inside the lambdas and
     * request() turns the failure into status text.
     */
    private interface Call { JSONObject run() throws Exception; }
    private interface Answer { void accept(JSONObject value) throws Exception; }

    /**
     * Reposts itself only after a tick that ran; a tick after pause or destroy returns without
     * reposting, which ends the chain until onResume starts it again.
     */
    private final Runnable poll = new Runnable() { public void run() {
        if (destroyed || !visible) return;
        pollState();
        handler.postDelayed(this, 650);
    }};

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        artifactId = getIntent().getStringExtra("artifact_id");
        client = new ArtifactClient(new NoticeClient(getApplicationContext()));
        // Vertical order: toolbar, status line, WebView, search row, list. The WebView and the
        // list both have zero height and weight 1, so they split the leftover height evenly.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff040a14); root.setFitsSystemWindows(true);
        LinearLayout toolbar = new LinearLayout(this); toolbar.setOrientation(LinearLayout.HORIZONTAL); toolbar.setPadding(8,8,8,8); toolbar.setBackgroundColor(0xff071022);
        TextView title = label(getIntent().getStringExtra("title")); code = label("Código: …");
        Button regenerate = button("Nuevo código"); Button close = button("×");
        toolbar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); toolbar.addView(code); toolbar.addView(regenerate); toolbar.addView(close);
        LinearLayout search = new LinearLayout(this); search.setOrientation(LinearLayout.HORIZONTAL);
        EditText query = new EditText(this); query.setSingleLine(true); query.setHint("Buscar listas"); query.setTextColor(0xffedf8ff); query.setHintTextColor(0xff6e8299);
        Button find = button("Buscar"); Button all = button("Listas");
        search.addView(query, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); search.addView(find); search.addView(all);
        nowPlaying = label("");
        // JavaScript and DOM storage are on, and media may start without a tap. Mixed content is
        // never loaded, and file and content URLs are refused.
        web = new WebView(this); WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        ListView list = new ListView(this); adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>()); list.setAdapter(adapter);
        root.addView(toolbar); root.addView(nowPlaying); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); root.addView(search); root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // A new code replaces the label's text through the same showCode used at start.
        regenerate.setOnClickListener(v -> request(client::regeneratePairCode, this::showCode));
        close.setOnClickListener(v -> closeArtifact());
        // The query is read and trimmed on the main thread at click time, before the call moves to
        // io.
        find.setOnClickListener(v -> request(() -> client.searchPlaylists(query.getText().toString().trim()), this::showPlaylists));
        all.setOnClickListener(v -> request(client::playlists, this::showPlaylists));
        // The position indexes rows, which show() fills in the same order as the adapter.
        list.setOnItemClickListener((parent, view, position, id) -> pick(rows.get(position)));
        // Both requests queue on the single io thread, so their answers arrive in this order.
        request(client::pairCode, this::showCode);
        request(client::playlists, this::showPlaylists);
        // direct_play, when given, names the stream to play at once; otherwise the url plays as a
        // stream when direct and as a page when not.
        String url = getIntent().getStringExtra("url"); String directPlay = getIntent().getStringExtra("direct_play");
        try {
            // direct_play must be a JSON object; if it does not parse, the catch below shows the
            // failure text and neither the player nor the page starts. With {"url":"u"} and no
            // title, the intent's title is shown.
            JSONObject stream = directPlay == null || directPlay.isEmpty() ? null : new JSONObject(directPlay);
            if (stream != null && !stream.optString("url").isEmpty()) play(stream.optString("url"), stream.optString("title", getIntent().getStringExtra("title")));
            else if (getIntent().getBooleanExtra("direct", false)) play(url, getIntent().getStringExtra("title"));
            else if (url != null && !url.isEmpty()) web.loadUrl(url);
        } catch (Exception e) { nowPlaying.setText("No pude reproducir."); }
        // onResume runs right after onCreate, removes this pending tick and posts a new one at 400
        // ms, so only one chain runs.
        handler.postDelayed(poll, 500);
    }

    private TextView label(String t){ TextView v=new TextView(this); v.setText(t); v.setTextColor(0xffedf8ff); v.setPadding(8,8,8,8); return v; }
    private Button button(String t){ Button b=new Button(this); b.setText(t); b.setAllCaps(false); b.setTextColor(0xffedf8ff); b.setBackgroundColor(0xff0c2338); return b; }

    /** Runs one library call on io and hands its answer to the main thread; failures show as text. */
    private void request(Call call, Answer answer){ io.execute(() -> { try { JSONObject value=call.run(); handler.post(() -> { if(destroyed) return; try { answer.accept(value); } catch(Exception e){ nowPlaying.setText("Respuesta no válida."); } }); } catch(Exception e){ handler.post(() -> { if(!destroyed) nowPlaying.setText(e instanceof ArtifactClient.AuthExpired ? "La sesión caducó; vuelve a iniciar sesión." : "No pude cargar la biblioteca."); }); } }); }

    /**
     * getString throws when "code" is missing; request() catches it and shows "Respuesta no
     * válida.".
     */
    private void showCode(JSONObject value) throws Exception { code.setText("Código: " + value.getString("code")); }
    private void showPlaylists(JSONObject value) throws Exception { show(value.getJSONArray("playlists"), "name"); }
    /**
     * Clears both lists before refilling them; a missing label key shows an empty row through
     * optString, while a non-object item throws and leaves the rows added so far.
     */
    private void show(JSONArray items, String key) throws Exception { rows.clear(); adapter.clear(); for(int i=0;i<items.length();i++){ JSONObject item=items.getJSONObject(i); rows.add(item); adapter.add(item.optString(key)); } adapter.notifyDataSetChanged(); }

    /** A playlist opens its entries; an entry plays. */
    private void pick(JSONObject row){ if(row.has("url")) play(row.optString("url"), row.optString("title")); else { String id=row.optString("id"); request(() -> client.playlistEntries(id), value -> show(value.getJSONArray("entries"), "title")); } }

    /**
     * Releases any earlier player first, so only one MediaPlayer exists; a null title shows the
     * url instead.
     */
    private void play(String url, String title){
        stopPlayer(); nowPlaying.setText("Reproduciendo: " + (title == null ? url : title));
        // Playback starts in the prepared callback; the error listener returns true, so the error
        // is treated as handled.
        try { player = new MediaPlayer(); player.setDataSource(url); player.setOnPreparedListener(MediaPlayer::start); player.setOnErrorListener((p, what, extra) -> { nowPlaying.setText("No pude reproducir."); return true; }); player.prepareAsync(); }
        catch(Exception e){ stopPlayer(); nowPlaying.setText("No pude reproducir."); }
    }
    /**
     * Releasing and nulling lets play() and onDestroy call it whether or not a player exists.
     */
    private void stopPlayer(){ if(player!=null){ player.release(); player=null; } }

    /**
     * busy is set and cleared on the main thread only; a failed request just clears it, so the
     * next tick retries.
     */
    private void pollState(){ if(busy||destroyed) return; busy=true; io.execute(() -> { try { JSONObject st=client.state(); handler.post(() -> { busy=false; if(destroyed) return; handleState(st); }); } catch(Exception e){ handler.post(()->busy=false); } }); }
    /** Closes once the active artifact has another id or is no longer in native mode. */
    private void handleState(JSONObject st){ JSONObject active=st.optJSONObject("active"); JSONObject payload=active==null?null:active.optJSONObject("payload"); if(active==null || !artifactId.equals(active.optString("id")) || payload==null || !"native".equals(payload.optString("mode"))) finish(); }
    /**
     * Finishes on the main thread after the close action whether it succeeded or failed; if
     * building the JSON throws, it finishes at once without telling the library.
     */
    private void closeArtifact(){ try { JSONObject close=new JSONObject(); close.put("action","close"); close.put("id",artifactId); io.execute(() -> { try { client.action(close); } catch(Exception ignored){} handler.post(this::finish); }); } catch(Exception e){ finish(); } }

    /**
     * Back goes through the same close path as the × button, so the close action is sent before
     * finishing.
     */
    @Override public void onBackPressed(){ closeArtifact(); }
    @Override protected void onPause(){ visible=false; super.onPause(); }
    /**
     * Removing first keeps a second chain from starting if a tick from before the pause is still
     * queued.
     */
    @Override protected void onResume(){ super.onResume(); visible=true; handler.removeCallbacks(poll); handler.postDelayed(poll,400); }
    /**
     * destroyed is set before the executor is stopped, so answers still in the handler queue are
     * dropped; shutdownNow interrupts the call that is running.
     */
    @Override protected void onDestroy(){ destroyed=true; handler.removeCallbacks(poll); io.shutdownNow(); stopPlayer(); if(web!=null){ web.stopLoading(); web.destroy(); web=null; } super.onDestroy(); }
}

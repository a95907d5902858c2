/*
 * Hosts one web page that a remote service drives by polling. onCreate builds a toolbar and a
 * WebView, loads the launch URL and starts the poll loop. Each poll asks ArtifactClient for state
 * on the single worker thread. handleState then runs on the main thread: it closes the activity
 * once this artifact is no longer the active "native" one, syncs the address bar and runs any new
 * browser_command. Commands act on the WebView, often through injected scripts, and report sends
 * each outcome back as a browser_result action on the same worker thread.
 */
package com.syderix.livekit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class BrowserActivity extends Activity {
    /**
     * Request code that links onActivityResult to the document picker started from
     * onShowFileChooser.
     */
    private static final int FILE_CHOOSER = 701;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs every network call (state polls, command results, close) in
     * submission order, off the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ArtifactClient client;
    private WebView web;
    private EditText address;
    /**
     * Pending WebView file-chooser callback; it is answered before it is replaced or cleared, so
     * the page never waits on a stale chooser.
     */
    private ValueCallback<Uri[]> fileCallback;
    private String artifactId;
    /**
     * Holds the id of the last command run, because the same browser_command stays in the polled
     * state across many polls and must run only once.
     */
    private String lastCommand = "";
    /**
     * True while a state request is in flight, so slow responses do not let polls pile up on the
     * worker queue.
     */
    private boolean busy;
    private boolean destroyed;
    private boolean visible = true;

    private interface TextResult { void accept(String value); }

    /**
     * Re-posts itself every 650 ms while visible; once paused or destroyed it stops rescheduling,
     * and onResume starts it again.
     */
    private final Runnable poll = new Runnable() { public void run() {
        if (destroyed || !visible) return;
        pollState();
        handler.postDelayed(this, 650);
    }};

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // handleState calls artifactId.equals, so the launching intent is expected to carry
        // artifact_id.
        artifactId = getIntent().getStringExtra("artifact_id");
        String launch = getIntent().getStringExtra("url");
        client = new ArtifactClient(new NoticeClient(getApplicationContext()));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff040a14); root.setFitsSystemWindows(true);
        LinearLayout toolbar = new LinearLayout(this); toolbar.setOrientation(LinearLayout.HORIZONTAL); toolbar.setGravity(android.view.Gravity.CENTER_VERTICAL); toolbar.setPadding(8,8,8,8); toolbar.setBackgroundColor(0xff071022);
        Button back = toolButton("←"); Button fwd = toolButton("→"); Button reload = toolButton("⟳");
        address = new EditText(this); address.setSingleLine(true); address.setTextSize(15); address.setTextColor(0xffedf8ff); address.setHintTextColor(0xff6e8299); address.setHint("Dirección"); address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); address.setImeOptions(EditorInfo.IME_ACTION_GO); address.setBackground(null);
        LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); aLp.setMargins(6,0,6,0);
        toolbar.addView(back, new LinearLayout.LayoutParams(42,42)); toolbar.addView(fwd, new LinearLayout.LayoutParams(42,42)); toolbar.addView(address, aLp); toolbar.addView(reload, new LinearLayout.LayoutParams(42,42)); Button close = toolButton("×"); toolbar.addView(close, new LinearLayout.LayoutParams(42,42));
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // JavaScript and DOM storage stay on for normal sites and for the command scripts, while
        // file and content access, mixed content and script-opened windows stay off.
        web = new WebView(this); WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true); s.setMediaPlaybackRequiresUserGesture(false); s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true); s.setSupportZoom(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager cm = CookieManager.getInstance(); cm.setAcceptCookie(true); cm.setAcceptThirdPartyCookies(web,true); web.setBackgroundColor(0xffffffff);
        // The address bar mirrors each page start and finish except about: pages; returning false
        // lets the WebView follow every link itself.
        web.setWebViewClient(new WebViewClient(){ public void onPageStarted(WebView v,String u,android.graphics.Bitmap f){ if(address != null && !u.startsWith("about:")) address.setText(u); } public void onPageFinished(WebView v,String u){ if(address != null && !u.startsWith("about:")) address.setText(u); } public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ return false; }});
        web.setWebChromeClient(new WebChromeClient(){ public void onPermissionRequest(PermissionRequest r){ r.deny(); } public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p){ if(fileCallback!=null) fileCallback.onReceiveValue(null); fileCallback=cb; try { Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); List<String> kinds = new ArrayList<>(); String[] a=p.getAcceptTypes(); for(String k:a) if(k!=null&&!k.trim().isEmpty()) kinds.add(k.trim()); if(!kinds.isEmpty()) i.putExtra(Intent.EXTRA_MIME_TYPES, kinds.toArray(new String[0])); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE); startActivityForResult(i,FILE_CHOOSER); return true; } catch(Exception e){ fileCallback=null; return false; } } });
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        back.setOnClickListener(v -> { if(web.canGoBack()) web.goBack(); }); fwd.setOnClickListener(v -> { if(web.canGoForward()) web.goForward(); }); reload.setOnClickListener(v -> web.reload()); close.setOnClickListener(v -> closeArtifact()); address.setOnEditorActionListener((v,id,e)->{ if(id==EditorInfo.IME_ACTION_GO){ navigate(address.getText().toString()); return true;} return false;});
        // A missing or empty launch URL falls back to a default search page; the first poll runs
        // after 500 ms.
        String url = launch == null || launch.isEmpty() ? "https://www.google.com" : launch; web.loadUrl(url); address.setText(url); handler.postDelayed(poll, 500);
    }

    private Button toolButton(String t){ Button b=new Button(this); b.setText(t); b.setTextSize(18); b.setTextColor(0xffedf8ff); b.setAllCaps(false); b.setPadding(0,0,0,0); b.setBackgroundColor(0xff0c2338); return b; }
    private void navigate(String value){ String u=value==null?"":value.trim(); if(u.isEmpty()) return; if(!u.matches("(?i)^https?://.*")) u="https://"+u; if(!u.matches("(?i)^https?://[^\\s]+$")) return; address.setText(u); web.loadUrl(u); }

    /**
     * busy is cleared on the main thread on both success and failure, so the next poll can run; a
     * result that arrives after destroy is dropped.
     */
    private void pollState(){ if(busy||destroyed) return; busy=true; io.execute(() -> { try { JSONObject st=client.state(); handler.post(() -> { busy=false; if(destroyed) return; handleState(st); }); } catch(Exception e){ handler.post(()->busy=false); } }); }
    /**
     * The activity finishes when the active artifact has another id or its payload mode is not
     * "native". The server URL replaces the address text only if it differs and the user is not
     * editing it. A command runs only when its id is non-empty and differs from lastCommand.
     */
    private void handleState(JSONObject st){ JSONObject active=st.optJSONObject("active"); if(active==null || !artifactId.equals(active.optString("id"))){ finish(); return; } JSONObject payload=active.optJSONObject("payload"); if(payload==null || !"native".equals(payload.optString("mode"))){ finish(); return; } String current=payload.optString("url", ""); if(!current.isEmpty() && !current.startsWith("about:") && !current.equals(address.getText().toString()) && !address.hasFocus()) address.setText(current); JSONObject command=payload.optJSONObject("browser_command"); if(command==null) return; String id=command.optString("id", ""); if(id.isEmpty()||id.equals(lastCommand)) return; lastCommand=id; execute(id, command.optString("command", ""), command.optJSONObject("args")); }
    /**
     * Every branch reports under the command id. navigate reports the address bar text, which
     * still holds the old URL when the input was rejected. read, snapshot, click and type report
     * later, from script results. snapshot caps text at 30000 chars, links at 120 and controls at
     * 80, and blanks the text of password and cc- autocomplete fields. click uses the selector if
     * given, else the first matching element whose text contains the lowercased needle. type
     * refuses password and cc- fields, sets value through the native setter, then fires input and
     * change. JSONObject.quote embeds arguments as JavaScript string literals.
     */
    private void execute(String id,String command,JSONObject args){ try { if("navigate".equals(command)){ navigate(args==null?"":args.optString("url","")); report(id,new JSONObject().put("url", address.getText().toString()),null); } else if("back".equals(command)){ if(web.canGoBack()) web.goBack(); report(id,new JSONObject().put("ok",true),null); } else if("forward".equals(command)){ if(web.canGoForward()) web.goForward(); report(id,new JSONObject().put("ok",true),null); } else if("reload".equals(command)){ web.reload(); report(id,new JSONObject().put("ok",true),null); } else if("url".equals(command)){ report(id,new JSONObject().put("url", web.getUrl()),null); } else if("read".equals(command)){ evalText("(function(){return (document.body?document.body.innerText:'').slice(0,30000);})()", text -> reportRead(id,text), id); } else if("snapshot".equals(command)){ evalText("JSON.stringify((function(){var t=document.body?document.body.innerText:'';var links=[];var as=document.querySelectorAll('a[href]');for(var i=0;i<as.length&&i<120;i++)links.push({text:(as[i].innerText||'').slice(0,200),href:as[i].href});var controls=[];var cs=document.querySelectorAll('input,textarea,select,button,[role=button]');for(var j=0;j<cs.length&&j<80;j++){var e=cs[j];var secret=(e.type||'').toLowerCase()==='password'||(e.autocomplete||'').toLowerCase().indexOf('cc-')>=0;controls.push({tag:e.tagName.toLowerCase(),id:e.id||'',name:e.name||'',type:e.type||'',text:(secret?'':(e.innerText||e.value||e.getAttribute('aria-label')||'')).slice(0,200),placeholder:e.placeholder||'',disabled:!!e.disabled});}return {title:document.title,url:location.href,text:t.slice(0,30000),links:links,controls:controls};})())", result -> { try{ report(id,new JSONObject(result),null);}catch(Exception e){ report(id,null,"No pude leer la página"); } }, id); } else if("click".equals(command)){ String sel=args==null?"":args.optString("selector",""); String text=args==null?"":args.optString("text",""); String js = "(function(){" + "var e=document.querySelector(" + JSONObject.quote(sel) + ");" + "if(!e)return false;e.scrollIntoView({block:'center'});e.click();return true;" + "})()"; if(sel.isEmpty()) js = "(function(){var n=" + JSONObject.quote(text.toLowerCase()) + ";var a=document.querySelectorAll('a,button,[role=button],input[type=button],input[type=submit]');for(var i=0;i<a.length;i++){if(((a[i].innerText||a[i].value||'').toLowerCase()).indexOf(n)>=0){a[i].scrollIntoView({block:'center'});a[i].click();return true;}}return false;})()"; evalText(js, result -> reportBool(id,"clicked",result), id); } else if("type".equals(command)){ String sel=args==null?"":args.optString("selector",""); String value=args==null?"":args.optString("value",""); String js = "(function(){var e=document.querySelector(" + JSONObject.quote(sel) + ");if(!e)return false;" + "if((e.type||'').toLowerCase()==='password'||(e.autocomplete||'').toLowerCase().indexOf('cc-')>=0)return false;" + "e.focus();var p=e.tagName==='TEXTAREA'?HTMLTextAreaElement.prototype:e.tagName==='SELECT'?HTMLSelectElement.prototype:HTMLInputElement.prototype;var s=Object.getOwnPropertyDescriptor(p,'value').set;if(s)s.call(e," + JSONObject.quote(value) + ");else e.value=" + JSONObject.quote(value) + ";e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));return true;})()"; evalText(js, result -> reportBool(id,"typed",result), id); } else report(id,null,"Comando no reconocido"); } catch(Exception e){ report(id,null,"No pude ejecutar la orden"); } }
    /**
     * The script result is decoded and then handed to the callback through handler.post, so
     * callbacks touch the WebView on the main thread.
     */
    private void evalText(String js,TextResult result,String ignored){ web.evaluateJavascript(js, raw -> { String value=decode(raw); handler.post(() -> result.accept(value)); }); }
    // evaluateJavascript hands back the result JSON-encoded; unwrap strings, keep other values as text
    private static String decode(String raw){ if(raw==null||"null".equals(raw)) return ""; try { Object value=new JSONTokener(raw).nextValue(); return value instanceof String ? (String) value : String.valueOf(value); } catch(Exception e){ return raw; } }
    /**
     * Adds the WebView's current URL and title to the page text; any JSON failure becomes an error
     * report instead.
     */
    private void reportRead(String id,String body){ try { JSONObject j=new JSONObject(); j.put("url", web.getUrl()); j.put("title", web.getTitle()); j.put("text", body); report(id,j,null); } catch(Exception e){ report(id,null,"No pude leer la página"); } }
    /**
     * Only the exact decoded text "true" counts. decode turns a JavaScript true into "true", so
     * false, null or a script error all report false.
     */
    private void reportBool(String commandId,String key,String raw){ try { JSONObject r=new JSONObject(); r.put(key, "true".equals(raw)); report(commandId,r,null); } catch(Exception e){ report(commandId,null,"No pude ejecutar la orden"); } }
    /**
     * The message is built on the caller's thread and sent on the worker; send failures are
     * ignored and not retried. After onDestroy the executor rejects new tasks, and the outer catch
     * swallows that.
     */
    private void report(String commandId,Object result,String error){ try { JSONObject o=new JSONObject(); o.put("action","browser_result"); o.put("id",artifactId); o.put("command_id",commandId); if(result != null) o.put("result",result); if(error != null) o.put("error",error); io.execute(() -> { try { client.action(o); } catch(Exception ignored){} }); } catch(Exception ignored){} }
    /**
     * finish is posted after the close action is attempted, whether or not it succeeds, so the
     * service hears of the close first; if the JSON cannot be built, the activity finishes at
     * once.
     */
    private void closeArtifact(){ try { JSONObject close=new JSONObject(); close.put("action","close"); close.put("id",artifactId); io.execute(() -> { try { client.action(close); } catch(Exception ignored){} handler.post(this::finish); }); } catch(Exception e){ finish(); } }
    /**
     * Multiple picks arrive as ClipData and a single pick as getData; a cancel or empty result
     * passes null, which tells the page nothing was chosen.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode!=FILE_CHOOSER || fileCallback==null) return; Uri[] result=null; if(resultCode==RESULT_OK && data!=null){ if(data.getClipData()!=null){ int c=data.getClipData().getItemCount(); result=new Uri[c]; for(int i=0;i<c;i++) result[i]=data.getClipData().getItemAt(i).getUri(); } else if(data.getData()!=null) result=new Uri[]{data.getData()}; } fileCallback.onReceiveValue(result); fileCallback=null; }
    /**
     * Back walks the page history first and closes the artifact only at its start.
     */
    @Override public void onBackPressed(){ if(web!=null && web.canGoBack()) web.goBack(); else closeArtifact(); }
    @Override protected void onPause(){ visible=false; super.onPause(); }
    /**
     * Removing any pending poll before posting keeps a single poll loop running after repeated
     * resumes.
     */
    @Override protected void onResume(){ super.onResume(); visible=true; handler.removeCallbacks(poll); handler.postDelayed(poll,400); }
    /**
     * destroyed is set first so in-flight poll results return early; shutdownNow also interrupts
     * queued sends.
     */
    @Override protected void onDestroy(){ destroyed=true; handler.removeCallbacks(poll); io.shutdownNow(); if(web!=null){ web.stopLoading(); web.destroy(); web=null; } super.onDestroy(); }
}

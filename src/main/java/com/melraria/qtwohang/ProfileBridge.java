/*
 * Bridges a web page to a remote player account: the page calls the `@JavascriptInterface`
 * methods, and results come back asynchronously through `Callback.reply` as JSON envelopes keyed
 * by the page's request id. Each `request` runs on one worker thread. It first obtains or creates
 * the installation credentials, logs in (or registers, or recovers), saves a public profile, and
 * then performs one whitelisted action. `checkUpdates` runs on a separate worker, so it never
 * waits behind a request. Shared preferences hold the credentials, profile, premium flag and
 * picture catalog. Puzzle pictures and content packages are checked by size and SHA-256 before
 * they are stored or returned.
 */
package com.melraria.qtwohang;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.StatFs;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.JsonReader;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Construct one instance per page and call `close` when the page goes away, so that later replies
 * are suppressed and both workers stop.
 */
public final class ProfileBridge {
  /**
   * Receives the request id and a JSON string: `{"ok":true,"data":...}`,
   * `{"ok":false,"error":code}`, or a `{"progress":...}` update sent during a content download.
   */
  public interface Callback { void reply(String id, String envelope); }
  /**
   * A system property can override the endpoint; each API path such as `player/login` is appended
   * directly, so it becomes the value of the trailing route parameter.
   */
  private static final String BASE=System.getProperty("qtwohang.base","https://api.vendor.example/index.php?route=");
  private final Context context; private final SharedPreferences prefs; private final Callback callback;
  /**
   * A single thread plus the busy flag below means at most one `request` runs at a time;
   * overlapping calls are answered with BUSY rather than queued.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Kept separate from `worker` so an update check can run while a long content download holds the
   * request worker.
   */
  private final ExecutorService updatesWorker = Executors.newSingleThreadExecutor();
  private final AtomicBoolean updatesBusy = new AtomicBoolean(false);
  /**
   * `closed` is checked before every reply. `lastRecoveryCode` lives only in memory, so
   * `copyRecoveryCode` can place it on the clipboard without it being stored in preferences.
   */
  private volatile boolean closed; private volatile String lastRecoveryCode;
  /**
   * Read and written only inside tasks on the single request worker, so the tasks never touch
   * these fields concurrently.
   */
  private JSONObject cachedLogin; private long cachedLoginAt;
  /**
   * Server picture list from the last "pictures" action. "picture-install" and "picture-commit"
   * refuse to run without it, and a successful commit clears it.
   */
  private JSONObject picturePending;
  public ProfileBridge(Context context, Callback callback){
    this.context=context.getApplicationContext();
    prefs=context.getSharedPreferences("qt_online_identity_v1",Context.MODE_PRIVATE);
    this.callback=callback;
    // Remove partial downloads left behind by an earlier run.
    File[] leftovers=this.context.getCacheDir().listFiles((directory,name)->name.startsWith("qt-content-")&&name.endsWith(".part"));
    // `listFiles` returns null when the cache directory cannot be listed; a failed delete is
    // ignored.
    if(leftovers!=null) for(File leftover:leftovers) leftover.delete();
  }
  @JavascriptInterface public void openWebsite(){
    Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://vendor.example"));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // With no app able to open the link, the call silently does nothing.
    try { context.startActivity(intent); } catch(ActivityNotFoundException ignored){}
  }
  @JavascriptInterface public void openNoticeLink(String value){
    // Rejects null, anything over 2048 characters, and any whitespace or backslash; `(?s)` lets
    // `.` cross newlines, so an embedded newline is also caught.
    try{ if(value==null||value.length()>2048||value.matches("(?s).*[\\s\\\\].*")) return;
      // Only https links that have a host and no user-info part are opened. A malformed URI throws
      // and is swallowed below.
      URI uri=new URI(value); if(!"https".equalsIgnoreCase(uri.getScheme())||uri.getHost()==null||uri.getRawUserInfo()!=null) return;
      Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(value));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(intent);
    } catch(Exception ignored){}
  }
  @JavascriptInterface public void checkUpdates(String id){
    // The id must be "u" followed by 1 to 10 digits. A call made while a check is still running is
    // dropped without any reply.
    if(closed||id==null||!id.matches("u[0-9]{1,10}")||!updatesBusy.compareAndSet(false,true)) return;
    // The busy flag is cleared in `finally`, so a failed check still allows the next one.
    updatesWorker.execute(()->{try{JSONObject data=call("updates",new JSONObject(),null); if(!closed) callback.reply(id,new JSONObject().put("ok",true).put("data",data).toString());}
      catch(Exception e){replyError(id,"UPDATES_UNAVAILABLE");} finally{updatesBusy.set(false);}});
  }
  @JavascriptInterface public String snapshot(){return prefs.getString("profile","{}");}
  @JavascriptInterface public void request(String id,String action,String payload){
    // Ids must be 1 to 12 digits; an invalid id gets no reply at all. A second request while one
    // is running is answered BUSY at once.
    if(closed||id==null||!id.matches("[0-9]{1,12}"))return; if(!busy.compareAndSet(false,true)){replyError(id,"BUSY");return;}
    worker.execute(()->{try{
      // Payloads are limited to 65536 characters for "play-finish" and 2048 for every other
      // action. A null action throws a `NullPointerException` here, which is reported as
      // CLIENT_ERROR.
      if(payload==null||payload.length()>(action.equals("play-finish")?65536:2048)||!(action.equals("pictures")||action.equals("picture-install")||action.equals("picture-commit")||action.equals("connect")||action.equals("refresh")||action.equals("rename")||action.equals("recover")||action.equals("recovery-code")||action.equals("devices")||action.equals("revoke-device")||action.equals("premium-status")||action.equals("premium-activate")||action.equals("content-list")||action.equals("content-download")||action.equals("play-status")||action.equals("play-start")||action.equals("play-finish")||action.equals("play-release")||action.equals("play-turn")||action.equals("play-leaders")||action.equals("play-insights")||action.equals("play-daily-status")||action.equals("play-daily-start")||action.equals("play-daily-finish"))) throw new Failure("INVALID_INPUT");
      JSONObject input=new JSONObject(payload),session=identity();
      boolean recovering=action.equals("recover");
      // A successful login is reused for two minutes.
      JSONObject login=session; boolean reused=!recovering&&cachedLogin!=null&&System.currentTimeMillis()-cachedLoginAt<120000;
      if(reused) login=cachedLogin;
      else if(!recovering) try{login=call("player/login",session,null); cachedLogin=login; cachedLoginAt=System.currentTimeMillis();}
      catch(Failure e){ if(e.code.equals("INVALID_CREDENTIAL")&&action.equals("connect")&&!prefs.contains("profile")){login.put("name",input.getString("name")); login.put("language",input.optString("language","sr")); login.put("app_version","0.37-menu-notices"); login.put("legacy_local_id",input.optString("legacy_local_id","")); login=call("player/register",login,null);} else throw e;}
      // Recovery is refused once a profile exists. The fresh installation credentials are sent
      // with the page's recovery code, and the server's answer is used as the login result.
      if(recovering){ if(prefs.contains("profile"))throw new Failure("ALREADY_LINKED"); login.put("recovery_code",input.getString("recovery_code")).put("app_version","0.37-menu-notices"); login=call("player/recover",login,null); }
      // Every successful request re-saves the profile. `publicOnly` validates the ids and drops
      // the access token, so the token is never persisted.
      String token=login.getString("access_token"); String local=login.getString("mobile_id"); JSONObject profile=publicOnly(login,local);save(profile);
      // The cached login still holds the old name, so a rename drops it.
      if(action.equals("rename")){profile=publicOnly(call("player/rename",new JSONObject().put("name",input.getString("name")).put("row_version",input.getInt("row_version")),token),local);save(profile);cachedLogin=null;} 
      // A copy, so keys added for the response never reach the saved profile.
      JSONObject out=new JSONObject(profile.toString());
      // The action name doubles as the API path. The premium flag in the answer updates the local
      // entitlement.
      if(action.equals("premium-status")||action.equals("premium-activate")){JSONObject body=new JSONObject(); if(action.equals("premium-activate"))body.put("key",input.getString("key")); JSONObject license=call("player/"+action,body,token); saveEntitlement(local,license.getBoolean("premium")); out.put("license",license);}
      else if(action.startsWith("play-")){
        // For "play-start", `picture_ids` is replaced with the ids of catalog entries that are
        // active (missing counts as active) and whose file is on disk, so whatever the page sent
        // for that key is ignored.
        if(action.equals("play-start")){JSONArray installed=new JSONArray();JSONArray catalog=new JSONObject(pictureCatalog()).optJSONArray("images");if(catalog!=null)for(int index=0;index<catalog.length();index++){JSONObject item=catalog.getJSONObject(index);if(item.optBoolean("active",true)&&new File(context.getFilesDir(),"puzzle/"+item.getString("sha256")+".webp").isFile())installed.put(item.getString("id"));}input.put("picture_ids",installed);}
        // The premium flag is taken from "progress", from the whole answer for "play-status", and
        // from "ticket"; later saves overwrite earlier ones. All answer keys are then merged into
        // the reply, overriding profile keys of the same name.
        JSONObject play=call("player/"+action,input,token); if(!profile.getString("player_id").equals(play.getString("player_id")))throw new Failure("INVALID_RESPONSE"); JSONObject term=play.optJSONObject("progress"); if(action.equals("play-status"))term=play; if(term!=null)saveEntitlement(local,term.getBoolean("premium")); JSONObject sourceTicket=play.optJSONObject("ticket"); if(sourceTicket!=null)saveEntitlement(local,sourceTicket.getBoolean("premium")); Iterator<String> names=play.keys(); while(names.hasNext()){String name=names.next();out.put(name,play.get(name));}
      }else{
        if(action.equals("pictures")){picturePending=call("player/pictures",new JSONObject(),token);out.put("pictures",picturePending);}
        else if(action.equals("picture-install")){if(picturePending==null)throw new Failure("PICTURE_CHECK_FIRST");String pictureId=input.getString("id");JSONArray pending=picturePending.getJSONArray("images");JSONObject found=null;for(int index=0;index<pending.length();index++)if(pending.getJSONObject(index).getString("id").equals(pictureId))found=pending.getJSONObject(index);if(found==null)throw new Failure("INVALID_INPUT");JSONObject download=call("player/picture-download",new JSONObject().put("id",pictureId),token);if(!download.getJSONObject("image").getString("sha256").equals(found.getString("sha256")))throw new Failure("PICTURE_CHANGED");installPicture(found,download.getString("payload"));out.put("installed",pictureId);}
        else if(action.equals("picture-commit")){if(picturePending==null)throw new Failure("PICTURE_CHECK_FIRST");JSONArray pending=picturePending.getJSONArray("images");JSONArray active=new JSONArray();HashSet<String> pendingIds=new HashSet<>();for(int index=0;index<pending.length();index++){JSONObject picture=pending.getJSONObject(index);String checksum=picture.getString("sha256");if(!checksum.matches("[a-f0-9]{64}")||!new File(context.getFilesDir(),"puzzle/"+checksum+".webp").isFile())throw new Failure("PICTURE_INCOMPLETE");picture.put("active",true);active.put(picture);pendingIds.add(picture.getString("id"));}JSONArray catalog=new JSONObject(pictureCatalog()).getJSONArray("images");for(int index=0;index<catalog.length();index++){JSONObject picture=catalog.getJSONObject(index);if(!pendingIds.contains(picture.getString("id"))){picture.put("active",false);active.put(picture);}}JSONObject commitOut=new JSONObject().put("version",picturePending.getInt("version")).put("images",active);if(!prefs.edit().putString("picture_catalog",commitOut.toString()).commit())throw new Failure("STORAGE_ERROR");picturePending=null;out.put("catalog",commitOut);}
        else if(action.equals("content-list")||action.equals("content-download")){JSONObject request=new JSONObject();if(action.equals("content-list"))request.put("version",input.getInt("version"));else request.put("package_id",input.getString("package_id")).put("base_version",input.optInt("base_version",0));JSONObject content=action.equals("content-download")?downloadContent(id,request,token):call("player/"+action,request,token);if(!content.getString("player_id").equals(profile.getString("player_id")))throw new Failure("INVALID_RESPONSE");saveEntitlement(local,content.getBoolean("premium"));out.put("premium",content.getBoolean("premium"));if(action.equals("content-list"))out.put("packages",content.getJSONArray("packages"));else out.put("payload",content.getString("payload"));}
        else{ if(action.equals("recovery-code")){JSONObject code=call("player/recovery-code",new JSONObject(),token);lastRecoveryCode=code.getString("recovery_code");out.put("recovery_code",lastRecoveryCode);}
          else if(action.equals("devices"))out.put("devices",call("player/devices",new JSONObject(),token).getJSONArray("devices"));
          else if(action.equals("revoke-device")){call("player/revoke-device",new JSONObject().put("device_id",input.getString("device_id")).put("confirm",input.optBoolean("confirm")),token);lastRecoveryCode=null;out.put("devices",call("player/devices",new JSONObject(),token).getJSONArray("devices"));} }
      }
      if(!closed)callback.reply(id,new JSONObject().put("ok",true).put("data",out).toString());
    } catch(Failure e){cachedLogin=null;if(e.code.equals("AUTH_REQUIRED")||e.code.equals("INVALID_CREDENTIAL")||e.code.equals("ACCOUNT_UNAVAILABLE")||e.code.equals("PREMIUM_REQUIRED"))prefs.edit().remove("premium_mobile").apply();replyError(id,e.code);} catch(IOException ignored){replyError(id,"NETWORK_ERROR");} catch(OutOfMemoryError ignored){replyError(id,"CONTENT_MEMORY");} catch(Exception ignored){replyError(id,"CLIENT_ERROR");} finally{busy.set(false);}});
  }
  /**
   * True only when the stored premium id is non-empty and equals the saved profile's `mobile_id`;
   * a missing or unparsable profile gives false.
   */
  @JavascriptInterface public boolean premiumEntitled(){try{String id=new JSONObject(snapshot()).optString("mobile_id","");return !id.isEmpty()&&id.equals(prefs.getString("premium_mobile",""));}catch(Exception e){return false;}}
  /**
   * An empty string marks "not premium". `commit` writes synchronously, so a failed write surfaces
   * as STORAGE_ERROR.
   */
  private void saveEntitlement(String mobile,boolean active)throws Exception{if(!prefs.edit().putString("premium_mobile",active?mobile:"").commit())throw new Failure("STORAGE_ERROR");}
  /**
   * New credentials are generated only when the id, the secret and a profile are all missing: 16
   * random bytes give a 32-hex-digit id and 32 give a 64-digit secret. A profile without valid
   * credentials is an IDENTITY_ERROR. The pair is re-committed on every call.
   */
  private JSONObject identity()throws Exception{String id=prefs.getString("installation_id",null),secret=prefs.getString("installation_secret",null);if(id==null&&secret==null&&!prefs.contains("profile")){id=random(16);secret=random(32);if(!prefs.edit().putString("installation_id",id).putString("installation_secret",secret).commit())throw new Failure("STORAGE_ERROR");}else if(id==null||secret==null||!id.matches("[a-f0-9]{32}")||!secret.matches("[a-f0-9]{64}"))throw new Failure("IDENTITY_ERROR");if(!prefs.edit().putString("installation_id",id).putString("installation_secret",secret).commit())throw new Failure("STORAGE_ERROR");return new JSONObject().put("installation_id",id).put("installation_secret",secret);}
  private static String random(int bytes){byte[] data=new byte[bytes];new SecureRandom().nextBytes(data);return hex(data);}
  private void save(JSONObject profile)throws Exception{if(!prefs.edit().putString("profile",profile.toString()).commit())throw new Failure("STORAGE_ERROR");}
  /**
   * Keeps only the listed public fields. Both ids must match their exact formats, or the whole
   * response is rejected as INVALID_RESPONSE.
   */
  private static JSONObject publicOnly(JSONObject input,String local)throws Exception{String player=input.getString("player_id");if(!player.matches("[a-f0-9]{32}")||!local.matches("QT-[A-F0-9]{32}"))throw new Failure("INVALID_RESPONSE");return new JSONObject().put("player_id",player).put("mobile_id",local).put("name",input.getString("name")).put("row_version",input.getInt("row_version")).put("rename_required",input.getBoolean("rename_required")).put("public_hidden",input.getBoolean("public_hidden"));}
  // Downloads a content package in checksummed parts into a cache file, then verifies the whole file.
  private JSONObject downloadContent(String id,JSONObject request,String token)throws Exception{long maxPart=262144;JSONObject info=call("player/content-info",request,token);long size=info.getLong("size_bytes");String sha=info.getString("sha256");int baseVersion=info.optInt("base_version",0);if(size<1||!sha.matches("[a-f0-9]{64}"))throw new Failure("INVALID_RESPONSE");if(new StatFs(context.getCacheDir().getPath()).getAvailableBytes()<65536L+size)throw new Failure("CONTENT_STORAGE_SPACE");File partial=File.createTempFile("qt-content-",".part",context.getCacheDir());try{MessageDigest digest=MessageDigest.getInstance("SHA-256");contentProgress(id,0,size);long offset=0;try(FileOutputStream out=new FileOutputStream(partial)){while(offset<size){JSONObject partEnvelope=call("player/content-part",new JSONObject().put("package_id",request.getString("package_id")).put("sha256",sha).put("offset",offset).put("base_version",baseVersion),token);byte[] data=Base64.decode(partEnvelope.getString("data"),Base64.DEFAULT);if(partEnvelope.getLong("offset")!=offset||data.length<1||data.length>maxPart||data.length>size-offset)throw new Failure("INVALID_RESPONSE");if(!hex(MessageDigest.getInstance("SHA-256").digest(data)).equals(partEnvelope.getString("sha256")))throw new Failure("CONTENT_CHECKSUM");out.write(data);digest.update(data);offset+=data.length;contentProgress(id,offset,size);}out.getFD().sync();}
      // The per-part hashes do not prove the assembled file, so the running digest is compared
      // with the declared whole-file checksum before the text is read.
      if(!hex(digest.digest()).equals(sha))throw new Failure("CONTENT_CHECKSUM");StringBuilder text=new StringBuilder();try(InputStreamReader input=new InputStreamReader(new FileInputStream(partial),StandardCharsets.UTF_8)){char[] buffer=new char[8192];for(int count;(count=input.read(buffer))!=-1;)text.append(buffer,0,count);}
      // The top-level `packageId` must equal the requested `package_id`; nested values are
      // skipped. A payload without that key leaves `actual` null and fails.
      String payload=text.toString();try(JsonReader reader=new JsonReader(new StringReader(payload))){reader.beginObject();String actual=null;while(reader.hasNext()){if(reader.nextName().equals("packageId"))actual=reader.nextString();else reader.skipValue();}reader.endObject();if(!request.getString("package_id").equals(actual))throw new Failure("INVALID_RESPONSE");}
      // The temporary file is deleted whether the download succeeds or fails.
      return info.put("payload",payload);}finally{partial.delete();}}
  /**
   * Progress envelopes have no "ok" key, which sets them apart from the final reply for the same
   * id.
   */
  private void contentProgress(String id,long received,long total)throws Exception{if(!closed)callback.reply(id,new JSONObject().put("progress",new JSONObject().put("received",received).put("total",total)).toString());}
  /**
   * `& 255` stops negative bytes from sign-extending: the byte -1 becomes "ff", not a long hex
   * run.
   */
  private static String hex(byte[] data){StringBuilder output=new StringBuilder();for(byte item:data)output.append(String.format(Locale.ROOT,"%02x",item&255));return output.toString();}
  /**
   * `call` POSTs JSON, treats any redirect as INVALID_RESPONSE and caps response size by path: 1
   * MiB for picture and part calls, none for content-download, 256 KiB for some play calls, 32 KiB
   * otherwise. Errors use the server's error code, and `replyError` stays silent after `close`.
   */
  private JSONObject call(String path,JSONObject input,String token)throws Exception{HttpsURLConnection connection=(HttpsURLConnection)new URL(BASE+path).openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(12000);connection.setReadTimeout(path.startsWith("player/content-")?60000:12000);connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/json; charset=utf-8");connection.setRequestProperty("Accept","application/json");if(token!=null)connection.setRequestProperty("Authorization","Bearer "+token);try{byte[] data=input.toString().getBytes(StandardCharsets.UTF_8);connection.setFixedLengthStreamingMode(data.length);try(OutputStream out=connection.getOutputStream()){out.write(data);}int code=connection.getResponseCode();if(code>=300&&code<400)throw new Failure("INVALID_RESPONSE");InputStream raw=code>=400?connection.getErrorStream():connection.getInputStream();if(raw==null)throw new Failure("SERVER_ERROR");ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream in=raw){byte[] buffer=new byte[2048];for(int count;(count=in.read(buffer))!=-1;){long limit=path.equals("player/picture-download")||path.equals("player/pictures")||path.equals("player/content-part")?1048576:path.equals("player/content-download")?Long.MAX_VALUE:path.equals("player/play-start")||path.equals("player/play-daily-start")||path.equals("player/play-daily-status")||path.equals("player/play-leaders")?262144:32768;if((long)bytes.size()+count>limit)throw new Failure("INVALID_RESPONSE");bytes.write(buffer,0,count);}}JSONObject parsed;try{parsed=new JSONObject(bytes.toString("UTF-8"));}catch(Exception e){throw new Failure("INVALID_RESPONSE");}if(code!=200||!parsed.optBoolean("ok"))throw new Failure(parsed.optJSONObject("error")==null?"SERVER_ERROR":parsed.getJSONObject("error").optString("code","SERVER_ERROR"));return parsed.getJSONObject("data");}finally{connection.disconnect();}}  private void replyError(String id,String code){if(closed)return;try{callback.reply(id,new JSONObject().put("ok",false).put("error",code).toString());}catch(Exception ignored){}}
  /**
   * Marks the clip as sensitive for the system clipboard; returns false when no code is held.
   */
  @JavascriptInterface public boolean copyRecoveryCode(){String code=lastRecoveryCode;if(code==null)return false;ClipboardManager clipboard=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);ClipData clip=ClipData.newPlainText("QTWOHANG recovery",code);PersistableBundle extras=new PersistableBundle();extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true);clip.getDescription().setExtras(extras);clipboard.setPrimaryClip(clip);return true;}
  /**
   * Builds a prefilled mail request from the saved profile. It returns false when the profile is
   * missing or malformed, or when no mail app can take the intent.
   */
  @JavascriptInterface public boolean requestPremiumEmail(){try{JSONObject identity=new JSONObject(snapshot());String local=identity.getString("mobile_id"),player=identity.getString("player_id");if(!local.matches("QT-[A-F0-9]{32}")||!player.matches("[a-f0-9]{32}"))return false;String body="Poštovani,\nUplatio/la sam 5 EUR za QTWOHANG Premium.\n\n"+"Korisničko ime: "+identity.getString("name")+"\nID naloga: "+player+"\nMobile ID: "+local+"\n\nIme i prezime: \nPayPal e-mail: \nPayPal ID transakcije: \n\nMolim vas da mi pošaljete registracioni ključ.";String mailto="mailto:premium@vendor.example?subject="+Uri.encode("PayPal uplata 5 EUR za QTWOHANG")+"&body="+Uri.encode(body);Intent intent=new Intent(Intent.ACTION_SENDTO,Uri.parse(mailto));intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);context.startActivity(intent);return true;}catch(Exception e){return false;}}
  @JavascriptInterface public void clearRecoveryCode(){lastRecoveryCode=null;}
  /**
   * Without a committed catalog, this returns version 0 with no images.
   */
  @JavascriptInterface public String pictureCatalog(){return prefs.getString("picture_catalog","{\"version\":0,\"images\":[]}");}
  /**
   * The name pattern allows no path separators, so only files directly inside `puzzle` can be
   * opened; a missing file throws `FileNotFoundException`.
   */
  public InputStream pictureStream(String name)throws IOException{if(!name.matches("[a-f0-9]{64}\\.webp"))throw new IOException();return new FileInputStream(new File(context.getFilesDir(),"puzzle/"+name));}
  /**
   * The id format and revision 1 are required, and base64 text up to 820000 characters decoding to
   * at most 614400 bytes, matching the declared size and checksum. The image must be a 1000×1200
   * WebP that fully decodes. `AtomicFile` then writes it under its checksum name, so a failed
   * write leaves no partial file.
   */
  private void installPicture(JSONObject item,String data)throws Exception{if(!item.getString("id").matches("PX-[A-Z0-9-]{3,56}")||item.getInt("revision")!=1||data.length()>820000)throw new Failure("INVALID_IMAGE");byte[] bytes=Base64.decode(data,Base64.DEFAULT);if(bytes.length>614400||bytes.length!=item.getInt("bytes"))throw new Failure("INVALID_IMAGE");String checksum=hex(MessageDigest.getInstance("SHA-256").digest(bytes));if(!checksum.equals(item.getString("sha256")))throw new Failure("CONTENT_CHECKSUM");BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);if(options.outWidth!=1000||options.outHeight!=1200||!"image/webp".equals(options.outMimeType))throw new Failure("INVALID_IMAGE");Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length);if(bitmap==null)throw new Failure("INVALID_IMAGE");bitmap.recycle();File directory=new File(context.getFilesDir(),"puzzle");if(!directory.isDirectory()&&!directory.mkdirs())throw new Failure("STORAGE_ERROR");AtomicFile file=new AtomicFile(new File(directory,checksum+".webp"));FileOutputStream output=null;try{output=file.startWrite();output.write(bytes);file.finishWrite(output);}catch(Exception e){if(output!=null)file.failWrite(output);throw e;}}

  /**
   * `shutdownNow` interrupts any running task, and the instance cannot be reused afterwards.
   */
  public void close(){lastRecoveryCode=null;closed=true;worker.shutdownNow();updatesWorker.shutdownNow();}
  /**
   * The code string is exactly what the page receives as the error value.
   */
  private static final class Failure extends Exception{final String code;Failure(String value){code=value;}}
}

/*
 * Turns push broadcasts into status-bar notifications. If the extra com.parse.Data holds JSON with
 * a message, that message is posted and opens either the named document, at an optional page, or
 * the app's launch screen. Otherwise, if update or new-document counts are present and the data
 * names the sync action, a summary chosen from those counts is posted. Each notification uses id 0
 * and request code 0, so a new one replaces the one shown before.
 */
package net.cynelin.pagetoflip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import net.cynelin.pagetoflip.content.Document;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncFinishedReceiver extends GenerateDefaultLanguageReceiver {

	public static final String ACTION_KEY = "action";
	public static final String SYNC_VALUE = "net.cynelin.pagetoflip.SYNC";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
		
		// If the data has no message or is not valid JSON, the counts are tried instead, and
		// handleUpdates then needs that same data to carry the sync action.
		if(!intent.hasExtra("com.parse.Data") || !handleData(context, intent.getStringExtra("com.parse.Data"))){
			if(intent.hasExtra("net.wissenwserft.pagetoflip.EXTRA_NUM_UPDATED") || intent.hasExtra("net.wissenwserft.pagetoflip.EXTRA_NUM_NEW")){
				handleUpdates(context, intent.getIntExtra("net.wissenwserft.pagetoflip.EXTRA_NUM_UPDATED", 0), intent.getIntExtra("net.wissenwserft.pagetoflip.EXTRA_NUM_NEW", 0), intent.getStringExtra("com.parse.Data"));
			}
		}
	}
	
	private boolean handleData(Context context, String data){
		boolean success = false;
		try {
			JSONObject json = new JSONObject(data);
			String notificationMessage = json.optString("message");
			if(!TextUtils.isEmpty(notificationMessage)){
			
				Bundle extras = new Bundle();
				long documentId = json.optLong("document_id", 0);
				Document document;
				// A document notification is used only if the document exists and is downloaded,
				// has no server purchase id, or has a preview URL; otherwise the message opens the
				// app.
				if(documentId != 0 && ((document = Document.get(context, documentId)) != null && (document.isDownloaded() || TextUtils.isEmpty(document.getPurchaseIdServer()) || !TextUtils.isEmpty(document.getPreviewUrl())))){
					extras.putParcelable("DOCUMENT_KEY", document);
					// -1 means the JSON names no page, and then no page extra is set.
					int page = json.optInt("page", -1);
					if(page != -1){
						extras.putInt("DOCUMENT_PAGE", page);
					}
					postNotification(context, notificationMessage, "net.cynelin.pagetoflip.VIEW", extras);
				}else{
					PackageManager pm = context.getPackageManager();
					Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
					postNotification(context, notificationMessage, launchIntent);
				}
				// A message counts as handled even when it falls back to the launch intent.
				success = true;
			}
		} catch (JSONException e) {
			
		}
		
		return success;
	}
	
	private void handleUpdates(Context context, int updated, int added, String data){
		
		try {
			// Nothing is posted without data, without the sync action in it, or when neither count
			// is positive; any error while parsing is logged and also posts nothing.
			if(TextUtils.isEmpty(data)){
				return;
			}else {
				JSONObject json = new JSONObject(data);
				if(!SYNC_VALUE.equals(json.optString(ACTION_KEY))){
					return;
				}
				if(updated <= 0 && added <= 0){
					return;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		
		// Set only once a notification is certain to follow.
		Document.setNotified(context);
		
		String text = "";
		// Example: 3 updated and 2 new use the combined plural text with both counts, 1 updated
		// and 0 new use the single-update text, and 0 updated and 1 new use the single
		// new-document text.
		if (updated > 1 && added > 1) {
			
			text = context.getString(R.string.notification_new_documents_and_updates_s,
					updated, added);
			
		} else if (updated > 1 && added == 1) {
			
			text = context.getString(R.string.notification_new_document_and_updates_s,
					updated);
			
		} else if (updated > 1 && added == 0) {
			
			text = context.getString(R.string.notification_updates_s, updated);
				
		} else if (updated == 1) {
			if(added == 0){
				
				text = context.getString(R.string.notification_update);
					
			}else{
					
				if (added == 1) {
					
					text = context.getString(R.string.notification_new_document_and_update);
					
				} else if (added > 1) {
					
					text = context
							.getString(R.string.notification_new_documents_and_update_s,
									added);
					
				}
				
			}
			
		} else if (updated == 0 && added == 1) {
			
			text = context.getString(R.string.notification_new_document);
			
		} else if (updated == 0 && added > 1) {
			
			text = context.getString(R.string.notification_new_documents_s, added);
			
		}
		
		PackageManager pm = context.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
		postNotification(context, text, launchIntent);
	}
	
	private void postNotification(Context context, String message, String action, Bundle extras){
		Intent resultIntent = new Intent(action);
		if(extras != null){
			resultIntent.replaceExtras(extras);
		}
		// With CLEAR_TOP, activities above an existing instance of the target in its task are
		// closed rather than a second instance being stacked.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		postNotification(context, message, resultIntent);
	}
	
	private void postNotification(Context context, String message, Intent intent){

        // With a fixed request code and FLAG_UPDATE_CURRENT, a matching pending intent that
        // already exists is reused and takes the new extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(context)
                .setContentText(message)
                .setContentTitle(context.getString(R.string.app_name) + "")
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message)
                        .setBigContentTitle(context.getString(R.string.app_name) + ""))
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.app_icon)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationManager == null ? null : n);
      
	}

}

// Stand-in for the support library's AlertDialog (obfuscated c) and its Builder (c.a), building the platform's AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
	public static class Builder {
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new android.app.AlertDialog.Builder(context);
		}

		/** setCancelable(true) */
		public Builder a() {
			builder.setCancelable(true);
			return this;
		}

		/** setView */
		public Builder a(View view) {
			builder.setView(view);
			return this;
		}

		/** setPositiveButton with the platform's "OK" */
		public Builder a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** setOnCancelListener */
		public Builder a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** setMessage */
		public Builder b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** setNegativeButton with the platform's "Cancel" */
		public Builder b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		/** create */
		public android.app.AlertDialog b() {
			return builder.create();
		}
	}
}

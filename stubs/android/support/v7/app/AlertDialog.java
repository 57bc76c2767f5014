// Stand-in for the support library's AlertDialog Builder, building the platform's AlertDialog.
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

		public Builder setCancelable(boolean cancelable) {
			builder.setCancelable(cancelable);
			return this;
		}

		public Builder setView(View view) {
			builder.setView(view);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(textId, listener);
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(textId, listener);
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/**
		 * This stub's create returns the platform AlertDialog, while the support library's Builder
		 * returns its own AlertDialog, an AppCompatDialog.
		 */
		public android.app.AlertDialog create() {
			return builder.create();
		}
	}
}

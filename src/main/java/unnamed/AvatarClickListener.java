/*
 * Opens the avatar screen when the contact picture is clicked, passing the owning fragment's
 * contact id as the "contact" extra.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import cn.com.dormetra.ui.activity.AvatarImageActivity;

final class AvatarClickListener implements View.OnClickListener
{
    final ContactDetailFragment fragment;

	AvatarClickListener(ContactDetailFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(fragment.getActivity(), AvatarImageActivity.class);
		intent.putExtra("contact", fragment.contact.getId());
		fragment.startActivity(intent);
	}
}

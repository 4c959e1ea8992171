package com.lanvino.voip.ui.main.contacts.broadworks

import com.lanvino.voip.ui.main.contacts.ContactListPresenter

/** The contacts screen's logic with BroadWorks on. */
class BroadWorksContactListPresenter : ContactListPresenter()

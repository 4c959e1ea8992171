package com.lanvino.voip.ui.main.contacts.teams

import com.lanvino.voip.ui.main.contacts.ContactListPresenter

/** The contacts screen's logic with the team feature (FeatureX) on. */
class BriaTeamsContactListPresenter : ContactListPresenter()

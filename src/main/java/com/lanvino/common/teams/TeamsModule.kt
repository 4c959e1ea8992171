package com.lanvino.common.teams

/** The team feature (FeatureX); the contacts lists only pass it on. */
class TeamsModule

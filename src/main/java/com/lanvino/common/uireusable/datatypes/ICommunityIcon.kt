package com.lanvino.common.uireusable.datatypes

/** A person row that may show a community icon. */
interface ICommunityIcon

package com.lanvino.common.uireusable.datatypes

/** A person row that shows the data a search matched besides the name. */
interface IQueryPersonItem

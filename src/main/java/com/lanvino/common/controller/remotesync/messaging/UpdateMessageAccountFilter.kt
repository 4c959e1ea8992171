/*
 * Accepts an account only when its user-at-domain string equals the conversation's account id and
 * its type equals the one mapped from the conversation type.
 */
package com.lanvino.common.controller.remotesync.messaging

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

class UpdateMessageAccountFilter(private val conversation: ImConversationData) : IAccountsFilter {
    override fun pass(account: Account): Boolean {
        // Both checks must hold, so an account at the right address but of another type is
        // rejected.
        return account.getUserAtDomain() == conversation.accountId &&
                account.type == ImpsUtils.getAccountTypeFromConversationType(conversation.type)
    }
}

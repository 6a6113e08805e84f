package com.valvitix.valvitix.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * ProxyNodeEntity - 资产节点实体。
 *
 * 代表一个代理节点，包含到期时间与所属组。
 * 注意：usernameEncrypted 和 passwordEncrypted 字段存储加密后的敏感数据。
 */
@Entity(tableName = "proxy_nodes")
data class ProxyNodeEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    // 主机名或IP地址
    val host: String,

    // 端口号
    val port: Int,

    // 加密后的用户名
    val usernameEncrypted: String,

    // 加密后的密码
    val passwordEncrypted: String,

    // 用户名指纹
    val usernameFingerprint: String,

    // 到期时间
    val expiryDate: String,

    // 所属组ID
    val groupId: Long? = null,

    // 审计字段
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

/*
 * Keeps a list of shopping records, shows them newest first in a RecyclerView, and saves them as
 * one JSON string in PreferenceStore under STORAGE_KEY. The fragment and its inner adapter share
 * the same `logs` list, so every add, edit or delete changes the list in place, saves all of it,
 * and then sends the matching adapter notification. Tapping a row opens an edit/delete menu, and
 * the add button opens the same dialog with no record. The empty view and the list take turns
 * being visible, based on whether `logs` is empty.
 */
package com.zensario.tool.fragment

import com.google.gson.reflect.TypeToken
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vzan.lib_base.base.BaseFragment
import com.norvovia.R
import com.norvovia.databinding.FragmentShoppingLogBinding
import com.norvovia.viewmodel.HomeViewModel
import com.zensario.tool.bean.ShoppingLogBean
import com.zensario.tool.dialog.AddShoppingLogDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import utils.GsonUtils
import utils.ToastUtils
import v5.PreferenceStore

/**
 * 购物记录页面，用于记录购物时间、价格等信息
 */
class ShoppingLogFragment : BaseFragment<HomeViewModel, FragmentShoppingLogBinding>() {

    /**
     * This single list backs both the adapter and the stored JSON. New records go in at index 0,
     * so the list runs from newest to oldest.
     */
    private val logs = ArrayList<ShoppingLogBean>()
    /**
     * `loadLogs` and every click handler use this adapter, so `initViews` must assign it before
     * they run. Otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ShoppingLogAdapter

    companion object {
        const val STORAGE_KEY = "shopping_logs"

        fun newInstance(): ShoppingLogFragment {
            return ShoppingLogFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        loadData(false)
    }

    override fun initViews() {
        adapter = ShoppingLogAdapter(logs)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = adapter

        binding.addButton.setOnClickListener {
            AddShoppingLogDialog.newInstance { newLog ->
                // 添加新记录
                logs.add(0, newLog)
                saveLogs()
                // The record is saved before the notification, so storage already holds it when
                // the row appears. Scrolling to 0 makes the new top row visible.
                adapter.notifyItemInserted(0)
                binding.recyclerView.scrollToPosition(0)
                updateEmptyState()
                ToastUtils.show("添加成功")
            }.show(childFragmentManager, "AddShoppingLogDialog")
        }
    }

    override fun initData() {
        // 加载已保存的记录
        loadLogs()
        updateEmptyState()
    }

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentShoppingLogBinding {
        return FragmentShoppingLogBinding.inflate(
            inflater,
            container,
            false
        )
    }

    override fun getHostActivity(): FragmentActivity {
        return requireActivity()
    }

    /**
     * 从存储中加载购物记录
     */
    private fun loadLogs() {
        // An empty default means nothing was ever saved. In that case parsing is skipped and
        // `logs` is left as it is.
        val json = PreferenceStore.getString(STORAGE_KEY, "")
        if (json.isNotEmpty()) {
            try {
                // The inner try turns a parse failure into null. The outer try then only guards
                // the list update and the notification.
                val loadedLogs = try {
                    GsonUtils.gson.fromJson<ArrayList<ShoppingLogBean>>(
                        json,
                        object : TypeToken<ArrayList<ShoppingLogBean>>() {}.type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // The list is cleared before refilling so a reload replaces the records instead of
                // duplicating them. If parsing failed or gave null, the list ends up empty.
                logs.clear()
                loadedLogs?.let { logs.addAll(it) }
                // The whole contents were replaced, so no finer-grained notification applies.
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 保存购物记录到存储
     */
    private fun saveLogs() {
        try {
            // The entire list is serialized on every change. A failure is only printed, so memory
            // and storage can drift apart until the next successful save.
            val json = GsonUtils.toJson(logs)
            PreferenceStore.setString(STORAGE_KEY, json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 显示列表项的菜单（编辑/删除）
     */
    private fun showItemMenu(item: ShoppingLogBean, position: Int) {
        // The order of these labels fixes the `which` values below: 0 means edit and 1 means
        // delete.
        val items = arrayOf("编辑", "删除")
        AlertDialog.Builder(requireContext())
            .setItems(items) { _, which ->
                when (which) {
                    // The edited record replaces the item at the same index, so the list order
                    // stays the same and only that row is redrawn.
                    0 -> {
                        // 编辑
                        AddShoppingLogDialog.newInstance(item) { updatedLog ->
                            logs[position] = updatedLog
                            saveLogs()
                            adapter.notifyItemChanged(position)
                            ToastUtils.show("修改成功")
                        }.show(childFragmentManager, "EditShoppingLogDialog")
                    }
                    // Deletion needs a second confirmation. Cancel passes a null listener, which
                    // just closes the dialog.
                    1 -> {
                        // 删除
                        AlertDialog.Builder(requireContext())
                            .setTitle("提示")
                            .setMessage("确定要删除这条记录吗？")
                            .setPositiveButton("确定") { _, _ ->
                                logs.removeAt(position)
                                // The record is removed from the list first, then the shorter list
                                // is saved, and then the adapter is told.
                                saveLogs()
                                adapter.notifyItemRemoved(position)
                                // If this was the last record, the list is hidden and the empty
                                // view is shown.
                                updateEmptyState()
                                ToastUtils.show("删除成功")
                            }
                            .setNegativeButton("取消", null)
                            .show()
                    }
                }
            }
            .show()
    }

    /**
     * 更新空状态显示
     */
    private fun updateEmptyState() {
        // Exactly one of the two views is visible at a time.
        if (logs.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }

    // 列表适配器
    inner class ShoppingLogAdapter(private val items: List<ShoppingLogBean>) :
        RecyclerView.Adapter<ShoppingLogAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_shopping_log, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.nameView.text = item.name
            holder.typeView.text = item.type
            holder.remarkView.text = item.remark
            // The price is formatted to two decimals, so 12.5 becomes "¥12.50". Because
            // `String.format` here uses the default locale, the decimal separator can differ
            // between devices.
            holder.priceView.text = "¥${String.format("%.2f", item.price)}"
            // `timestamp` is treated as epoch milliseconds and shown to the minute. A new
            // formatter is built on each bind.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            holder.timeView.text = sdf.format(Date(item.timestamp))
            if (item.imagePath.isNotEmpty()) {
                // The default icon shows while the image loads and replaces it if the load fails.
                Glide.with(holder.itemView.context)
                    .load(item.imagePath) // 图片路径
                    .placeholder(R.mipmap.icon_main_shop_normal) // 占位图（加载中显示）
                    .error(R.mipmap.icon_main_shop_normal) // 错误图
                    .into(holder.productImage)
            } else {
                // The icon is set explicitly so a recycled holder does not keep the previous row's
                // image.
                holder.productImage.setImageResource(R.mipmap.icon_main_shop_normal)
            }
            // 点击显示菜单
            holder.itemView.setOnClickListener {
                // 插入或删除后，绑定时的位置可能已过期，取当前位置
                val currentPosition = holder.bindingAdapterPosition
                // The position is NO_POSITION while the holder is not bound to an adapter
                // position, such as during removal. Taps in that state are ignored.
                if (currentPosition != RecyclerView.NO_POSITION) {
                    showItemMenu(items[currentPosition], currentPosition)
                }
            }
        }

        /**
         * `items` is the fragment's `logs` list, so the count follows every change made to it.
         */
        override fun getItemCount(): Int = items.size

        /**
         * Each child view is looked up once per holder and reused on every bind.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val productImage: ImageView = itemView.findViewById(R.id.iv_product)
            val nameView: TextView = itemView.findViewById(R.id.tv_name)
            val typeView: TextView = itemView.findViewById(R.id.tv_type)
            val remarkView: TextView = itemView.findViewById(R.id.tv_remark)
            val priceView: TextView = itemView.findViewById(R.id.tv_price)
            val timeView: TextView = itemView.findViewById(R.id.tv_time)
        }
    }
}

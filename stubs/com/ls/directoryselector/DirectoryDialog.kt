// Stand-in for the directory chooser (com.ls.directoryselector), which no registry here serves. Only
// what HomeActivity calls: it lists the folders in the current folder, moves up ("..") and into
// them, and hands the chosen folder to the activity, which implements Listener.
package com.ls.directoryselector

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File

class DirectoryDialog : DialogFragment() {

    interface Listener {
        fun onDirectorySelected(dir: File?)

        fun onCancelled()
    }

    private lateinit var current: File
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var alert: AlertDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listener = activity as Listener
        adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1)
        val list = ListView(activity)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            open(if (position == 0) current.parentFile ?: current else File(current, adapter.getItem(position)!!))
        }
        alert = AlertDialog.Builder(activity)
            .setTitle("")
            .setView(list)
            .setPositiveButton("Choose") { _, _ -> listener.onDirectorySelected(current) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onCancelled() }
            .create()
        open(File(arguments.getString(PATH)!!))
        return alert
    }

    private fun open(dir: File) {
        current = dir
        alert.setTitle(dir.absolutePath)
        adapter.clear()
        adapter.add("..")
        adapter.addAll(dir.listFiles()?.filter { it.isDirectory }?.map { it.name }?.sorted() ?: emptyList())
    }

    companion object {
        private const val PATH = "path"

        fun newInstance(path: String): DirectoryDialog {
            val dialog = DirectoryDialog()
            dialog.arguments = Bundle().apply { putString(PATH, path) }
            return dialog
        }
    }
}

/*
 * Runs a search screen whose query lives in the view model's query LiveData. The launch argument,
 * voice results and asset-type taps all post to it, and its observer either runs an empty search
 * or writes the text into the search view with submit set. Results arrive through the search
 * LiveData, which refills the list adapter and writes a formatted count line. The scroll and
 * query-text listeners get the binding and this fragment, so binding must be assigned before they
 * are built.
 */
package com.callavia.android.search.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.icu.text.DecimalFormat
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentSearchBinding
import com.callavia.android.search.adapter.AssetTypeAdapter
import com.callavia.android.search.adapter.SearchAdapter
import com.callavia.android.search.viewmodel.SearchViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.hideKeyboard
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class SearchFragment : Hilt_SearchFragment(R.layout.fragment_search) {
    lateinit var binding : FragmentSearchBinding

    companion object {
        private const val QUERY = "query"

        /**
         * The arguments bundle is always attached. For the placeholder title it stays empty, so
         * onViewCreated reads a null query and falls back to an empty string, which leads to the
         * empty search below.
         */
        fun newInstance(query: String) : SearchFragment {
            val fragment = SearchFragment()
            val bundle = Bundle()

            // "Search" is the placeholder title, not a real query
            if (query != "Search") {
                bundle.putString(QUERY, query)
            }

            fragment.arguments = bundle

            return fragment
        }
    }

    internal val viewModel : SearchViewModel by viewModels()
    internal val adapter = SearchAdapter("search")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentSearchBinding.bind(view)
        binding.clMain.setBackgroundColor(CustomizationConfig.sectionBackgroundColor)
        binding.ivSpeak.setColorFilter(CustomizationConfig.sectionTextColor)
        binding.ivFilters.setColorFilter(CustomizationConfig.sectionTextColor)
        binding.tvCount.setTextColor(CustomizationConfig.blockAccentColor)
        binding.ivSpeak.setOnClickListener {
            startVoiceRecognitionActivity()
        }
        val linearLayoutManager = LinearLayoutManager(context)
        binding.rvSearchItems.layoutManager = linearLayoutManager
        binding.rvSearchItems.adapter = adapter
        binding.rvSearchItems.addOnScrollListener(SearchScrollListener(linearLayoutManager,this,binding))
        binding.searchView.setOnQueryTextListener(SearchQueryTextListener(binding,this))
        // postValue hands the value over later on the main thread. The query observer registered
        // further down still receives it, because LiveData gives a new active observer the latest
        // value.
        viewModel.query.postValue(arguments?.getString(QUERY) ?: "")
        binding.ivFilters.setOnClickListener {
          DialogSearchFilters.show(childFragmentManager,binding.searchView.query.toString())
        }
        // Any of these three single-type settings hides the type row, and no type is preselected
        // here.
        if (listOf("articles_only","images_only","videos_only").contains(CustomizationConfig.searchAssetTypes)) {
            binding.rvAssetTypes.visibility = View.GONE
        } else {
            binding.rvAssetTypes.layoutManager = LinearLayoutManager(requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false)
            val types = mutableListOf<Pair<String,String>>(
                Pair(getString(R.string.all),""),
                Pair(getString(R.string.articles),"article"),
                Pair(getString(R.string.videos),"video"),
                Pair(getString(R.string.collections),"collection"))
            // With "standard" the row has four entries (all, articles, videos, collections). Any
            // other value adds audio and images, for six.
            if (CustomizationConfig.searchAssetTypes!="standard"){
                types.add(Pair(getString(R.string.audio),"audio"))
                types.add(Pair(getString(R.string.images),"image"))
            }
            // Preselects "article" before the adapter is built, even though "All" is the first
            // entry in the row.
            viewModel.setTypeSelected("article")
            // Tapping a type reposts the current search text, so the query observer runs the
            // search again with the new selection.
            binding.rvAssetTypes.adapter = AssetTypeAdapter(viewModel,types) {
                viewModel.query.postValue(binding.searchView.query.toString())
            }
        }
        viewModel.isLoading.observe(viewLifecycleOwner){
            binding.progressBar.visibility = if(it){ View.VISIBLE }else{ View.GONE }
        }
        viewModel.errorMessage.observe(viewLifecycleOwner) { message ->
            message?.let {
                DialogSimpleMessage.create(it, childFragmentManager)
                // Called only after a non-null message has opened a dialog. A cleared message
                // passes the null check without showing anything.
                viewModel.consumeError()
            }
        }
        viewModel.query.observe(viewLifecycleOwner) { query ->
            if (query.isEmpty()) {
                // An empty query is searched directly, with the true flag, instead of going
                // through the search view.
                viewModel.performSearch("", true)
            } else {
                // Setting submit to true makes the search view call its submit listener, which is
                // where a non-empty query is searched.
                binding.searchView.setQuery(query, true)
            }
        }
        viewModel.search.observe(viewLifecycleOwner) {
            adapter.setItems(it.items.toList())
            // With a total of 12345 and 20 loaded items, the count reads the results string with
            // "12,345" followed by the shown string with 20. When there are no items, the shown
            // part is left off.
            val countText = DecimalFormat("#,###").let { format ->
                String.format(getString(R.string.d_results_found), format.format(it.total))
            }.let { resultText ->
                if (it.items.isNotEmpty()) {
                    resultText + String.format(getString(R.string.d_shown), it.items.size)
                } else {
                    resultText
                }
            }
            binding.tvCount.visibility = View.VISIBLE
            binding.tvCount.text = countText
        }
        AnalyticsCollector.sendSegmentScreenEvent("Search")
        AnalyticsCollector.sendScreenEvent("Search")
    }

    /**
     * Registered while the fragment is being constructed. The activity-result API requires
     * registration before the fragment is started, so this cannot move into a click handler.
     */
    private val requestVoiceLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            when (it.resultCode) {
                Activity.RESULT_OK -> {
                    val cmdResults: ArrayList<String>? = it.data?.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS
                    )
                    // Only the first recognizer result is used. A null or empty list is ignored,
                    // and the query is left as it was.
                    if (cmdResults!=null && cmdResults.isNotEmpty()){
                        viewModel.query.postValue(cmdResults[0])
                    }
                }
                RecognizerIntent.RESULT_NO_MATCH -> {
                    Toast.makeText(context, getString(R.string.no_match), Toast.LENGTH_SHORT).show()
                }

                RecognizerIntent.RESULT_SERVER_ERROR -> {
                    Toast.makeText(context, getString(R.string.server_error), Toast.LENGTH_SHORT).show()
                }
                RecognizerIntent.RESULT_NETWORK_ERROR -> {
                    Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_SHORT).show()
                }
            }
        }

    private fun startVoiceRecognitionActivity() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        try {
            // launch throws ActivityNotFoundException when no app can handle the speech intent.
            // The catch turns that into a toast.
            requestVoiceLauncher.launch(intent)
        } catch (e: ActivityNotFoundException){
            Toast.makeText(context, getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPause() {
        // Hides the keyboard before the pause is passed on, so it is not left open after the
        // screen is covered.
        requireActivity().hideKeyboard()
        super.onPause()
    }

}

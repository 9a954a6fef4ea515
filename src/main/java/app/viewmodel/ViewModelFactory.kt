package app.viewmodel

/**
 * Held by BaseActivity and BaseFragment; no screen calls a member of it.
 */
class ViewModelFactory
